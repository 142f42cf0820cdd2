package powersave;

import android.content.Context;

import com.avarnsecurity.personalarm.R;

import java.util.Calendar;

import logging.Logger;
import preferences.AppPreferences;

/**
 * Power save: off (mode 0), on (mode 1), or on between a start and a stop time (mode 2).
 */
public class PowerSaveManager
{
	private final Logger logger = Logger.forClass( PowerSaveManager.class );
	private final Context context;
	private final AppPreferences preferences;
	private boolean active;

	public PowerSaveManager( Context context, AppPreferences preferences )
	{
		this.context = context;
		this.preferences = preferences;
	}

	/**
	 * Reads the stored mode and times and switches power save on or off for the current time.
	 */
	public void applySettings()
	{
		int mode = preferences.getInt( context.getString( R.string.key_power_save_enabled_list_position ), 0 );
		int start = preferences.getInt( context.getString( R.string.key_power_save_start_hour ), 0 ) * 60
				+ preferences.getInt( context.getString( R.string.key_power_save_start_minute ), 0 );
		int stop = preferences.getInt( context.getString( R.string.key_power_save_stop_hour ), 0 ) * 60
				+ preferences.getInt( context.getString( R.string.key_power_save_stop_minute ), 0 );
		Calendar now = Calendar.getInstance();
		int minute = now.get( Calendar.HOUR_OF_DAY ) * 60 + now.get( Calendar.MINUTE );
		if( mode == 2 )
		{
			// An interval whose stop is before its start runs over midnight.
			active = start <= stop ? ( minute >= start && minute < stop ) : ( minute >= start || minute < stop );
		}
		else
		{
			active = mode == 1;
		}
		logger.info( "applySettings, mode:" + mode + ", active:" + active );
	}

	public boolean isActive()
	{
		return active;
	}
}
