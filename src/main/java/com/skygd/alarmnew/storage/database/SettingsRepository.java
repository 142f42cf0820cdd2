package com.skygd.alarmnew.storage.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.skygd.alarmnew.storage.database.greendao.Setting;

/**
 * The settings stored from the alarm server, kept in a SharedPreferences file of their own: each
 * under its name, as "boolValue;visible;changeable", for example "true;true;false".
 */
public class SettingsRepository
{
	public static final String FILE_NAME = "server_settings";

	private final SharedPreferences store;

	public SettingsRepository( Context context )
	{
		this.store = context.getSharedPreferences( FILE_NAME, Context.MODE_PRIVATE );
	}

	/**
	 * Null when the server sent no setting of that name.
	 */
	public Setting findByName( String name )
	{
		String stored = store.getString( name, null );
		if( stored == null )
		{
			return null;
		}
		String[] fields = stored.split( ";" );
		return new Setting( name, Boolean.parseBoolean( fields[0] ), Boolean.parseBoolean( fields[1] ), Boolean.parseBoolean( fields[2] ) );
	}
}
