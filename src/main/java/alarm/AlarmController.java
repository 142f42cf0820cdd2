/*
 * Raises the alarm notification. The test-alarm preference is read into a field at construction
 * and again on each onTestAlarmChanged call. From that field, triggerAlarm picks either the test
 * or the normal title and posts on the channel the caller gave.
 */
package alarm;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.avarnsecurity.personalarm.R;

import logging.Logger;
import preferences.AppPreferences;

/**
 * Raises alarms: each one is shown as a high-priority notification naming its source, marked as
 * a test while the test-alarm preference is on.
 */
public class AlarmController
{
	/**
	 * Every alarm is posted under this one id, so a new alarm replaces the notification of the
	 * previous one instead of adding another.
	 */
	public static final int ALARM_NOTIFICATION_ID = 201;

	private final Logger logger = Logger.forClass( AlarmController.class );
	private final Context context;
	private final AppPreferences preferences;
	private final String channelId;
	/**
	 * Cached copy; a later change of the preference takes effect only once onTestAlarmChanged is
	 * called.
	 */
	private boolean testAlarm;

	public AlarmController( Context context, AppPreferences preferences, String channelId )
	{
		this.context = context;
		this.preferences = preferences;
		this.channelId = channelId;
		onTestAlarmChanged();
	}

	public void onTestAlarmChanged()
	{
		testAlarm = preferences.getBoolean( context.getString( R.string.key_test_alarm ), false );
	}

	public void triggerAlarm( AlarmService.AlarmSource source )
	{
		logger.info( "triggerAlarm, source:" + source + ", test:" + testAlarm );
		// The source's enum name is the format argument, for example AlarmSourceSafeClick.
		String title = context.getString( testAlarm ? R.string.test_alarm_raised : R.string.alarm_raised, source.name() );
		NotificationCompat.Builder builder = new NotificationCompat.Builder( context, channelId )
				.setSmallIcon( R.drawable.notification_icon )
				.setColor( ContextCompat.getColor( context, R.color.primary ) )
				.setPriority( NotificationCompat.PRIORITY_MAX )
				.setCategory( NotificationCompat.CATEGORY_ALARM )
				.setContentTitle( title )
				.setContentText( context.getString( R.string.app_name ) );
		NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.notify( ALARM_NOTIFICATION_ID, builder.build() );
	}
}
