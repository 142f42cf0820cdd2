/*
 * Keeps an ongoing notification in the foreground while the service runs. startSelf launches it as
 * a foreground service, and any start intent without the stop action posts the notification.
 * stopSelf sends ACTION_STOP with the access code as an extra, which removes the notification and
 * ends the service.
 */
package com.skygd.alarmnew.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.avarnsecurity.personalarm.R;

import core.AppComponent;
import logging.Logger;

/**
 * Stand-in: the alarm server and the connection to it are not part of this code. This foreground
 * service only shows its notification while it runs, and stops when asked with the user's access
 * code.
 */
public class SkygdForegroundService extends Service
{
	public static final String ACTION_STOP = "com.skygd.alarmnew.service.STOP";
	public static final String EXTRA_PIN = "pin";
	public static final int NOTIFICATION_ID = 1;

	private final Logger logger = Logger.forClass( SkygdForegroundService.class );

	public static void startSelf( Context context )
	{
		// On Android 8 and later a service started this way must call startForeground soon after,
		// which onStartCommand does for every intent that is not the stop action.
		ContextCompat.startForegroundService( context, new Intent( context, SkygdForegroundService.class ) );
	}

	public static void stopSelf( Context context, String pin )
	{
		context.startService( new Intent( context, SkygdForegroundService.class ).setAction( ACTION_STOP ).putExtra( EXTRA_PIN, pin ) );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent, as the system passes when it recreates a sticky service, takes the
		// foreground branch.
		if( intent != null && ACTION_STOP.equals( intent.getAction() ) )
		{
			logger.info( "stopped with the access code" );
			stopForeground( true );
			stopSelf();
			return START_NOT_STICKY;
		}
		startForeground( NOTIFICATION_ID, new NotificationCompat.Builder( this, AppComponent.getInstance().getNotificationChannelId() )
				.setSmallIcon( R.drawable.notification_icon )
				.setContentTitle( getString( R.string.app_name ) )
				.setContentText( getString( R.string.service_running ) )
				.setOngoing( true )
				.build() );
		return START_STICKY;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
}
