/*
 * Builds the app's shared objects once in init and hands them out through getInstance. The
 * settings store is created first and passed to the managers that read settings. The notification
 * channel used by the alarm and foreground service notifications is registered during
 * construction. The SafeClick manager is assigned only after the instance is published.
 */
package core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.avarnsecurity.personalarm.R;
import com.skygd.alarmnew.storage.database.SettingsRepository;

import account.AccountManager;
import alarm.AlarmController;
import location.LocationChecker;
import powersave.PowerSaveManager;
import preferences.AppPreferences;
import recording.RecordingManager;
import safeclick.SafeClickManager;

/**
 * Holds the one instance of each part of the app, created when the app starts.
 */
public class AppComponent
{
	/**
	 * Shared by AlarmController and the foreground service, the latter reading it through
	 * getNotificationChannelId.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "personal_alarm";

	private static AppComponent instance;

	private final AppPreferences preferences;
	private final AccountManager accountManager;
	private final RecordingManager recordingManager;
	private final SettingsRepository settingsRepository;
	private final PowerSaveManager powerSaveManager;
	private final LocationChecker locationChecker;
	private final AlarmController alarmController;
	private final EventBus eventBus = new EventBus();
	/**
	 * Not final because init sets it after the constructor; getSafeClickManager returns null until
	 * then.
	 */
	private SafeClickManager safeClickManager;

	private AppComponent( Context context )
	{
		// Created first because several managers below take it in their constructors.
		preferences = new AppPreferences( context );
		accountManager = new AccountManager( preferences );
		recordingManager = new RecordingManager( context, preferences );
		settingsRepository = new SettingsRepository( context );
		powerSaveManager = new PowerSaveManager( context, preferences );
		locationChecker = new LocationChecker( context );
		alarmController = new AlarmController( context, preferences, NOTIFICATION_CHANNEL_ID );
		// Notification channels exist from Android 8 (API 26); on older versions
		// NotificationCompat ignores the channel id. Registering an existing id again only updates
		// that channel, so running this on every start still leaves one channel.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
			notificationManager.createNotificationChannel( new NotificationChannel( NOTIFICATION_CHANNEL_ID,
					context.getString( R.string.app_name ), NotificationManager.IMPORTANCE_HIGH ) );
		}
	}

	/**
	 * Called once, when the app starts. The SafeClick manager is made last, as its button profiles
	 * read the preferences through getInstance().
	 */
	public static void init( Context context )
	{
		instance = new AppComponent( context );
		instance.safeClickManager = new SafeClickManager( context );
	}

	public static AppComponent getInstance()
	{
		// Null until init has run, for example when called before the Application's onCreate.
		return instance;
	}

	public AppPreferences getPreferences()
	{
		return preferences;
	}

	public AccountManager getAccountManager()
	{
		return accountManager;
	}

	public RecordingManager getRecordingManager()
	{
		return recordingManager;
	}

	public SettingsRepository getSettingsRepository()
	{
		return settingsRepository;
	}

	public PowerSaveManager getPowerSaveManager()
	{
		return powerSaveManager;
	}

	public LocationChecker getLocationChecker()
	{
		return locationChecker;
	}

	public SafeClickManager getSafeClickManager()
	{
		return safeClickManager;
	}

	public AlarmController getAlarmController()
	{
		return alarmController;
	}

	public EventBus getEventBus()
	{
		return eventBus;
	}

	public String getNotificationChannelId()
	{
		return NOTIFICATION_CHANNEL_ID;
	}
}
