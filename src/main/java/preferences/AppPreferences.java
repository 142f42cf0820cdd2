package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings store: the default SharedPreferences, the same file the preference screen
 * writes and SettingsFragment listens to.
 */
public class AppPreferences
{
	private final SharedPreferences prefs;

	public AppPreferences( Context context )
	{
		this.prefs = PreferenceManager.getDefaultSharedPreferences( context );
	}

	public String getString( String key, String defValue )
	{
		return prefs.getString( key, defValue );
	}

	/**
	 * Null when the key is absent.
	 */
	public String getStringValue( String key )
	{
		return prefs.getString( key, null );
	}

	public boolean getBoolean( String key, boolean defValue )
	{
		return prefs.getBoolean( key, defValue );
	}

	public int getInt( String key, int defValue )
	{
		return prefs.getInt( key, defValue );
	}

	public long getLong( String key, long defValue )
	{
		return prefs.getLong( key, defValue );
	}

	public void putString( String key, String value )
	{
		prefs.edit().putString( key, value ).apply();
	}

	public void putBoolean( String key, boolean value )
	{
		prefs.edit().putBoolean( key, value ).apply();
	}

	public void putInt( String key, int value )
	{
		prefs.edit().putInt( key, value ).apply();
	}

	/**
	 * Every read goes to SharedPreferences, which already holds the changed value, so there is no
	 * cached copy to refresh.
	 */
	public void reload( String key )
	{
	}
}
