/*
 * Shows the login string as its only content and as the action bar title; start opens it from any
 * context.
 */
package com.skygd.alarmnew.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.avarnsecurity.personalarm.R;

import activities.ToolbarActivity;

/**
 * The login screen; the login form itself is not part of this code.
 */
public class LoginActivity extends ToolbarActivity
{
	public static void start( Context context )
	{
		Intent intent = new Intent( context, LoginActivity.class );
		// Starting an activity from a context that is not an activity, such as a service or the
		// application, requires FLAG_ACTIVITY_NEW_TASK.
		if( !( context instanceof Activity ) )
		{
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		}
		context.startActivity( intent );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		TextView text = new TextView( this );
		text.setText( R.string.login );
		setContentView( text );
		getSupportActionBar().setTitle( R.string.login );
	}
}
