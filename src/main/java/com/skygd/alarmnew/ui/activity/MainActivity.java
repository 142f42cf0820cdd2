/*
 * Hosts the app's screens in android.R.id.content, with Settings as the root. Record message and
 * Developer settings are pushed on the back stack from the options menu, each entry named by its
 * fragment tag so showTitle can work out the action bar title. Intents from the SafeClick
 * notifications, at creation or later through onNewIntent, open an explanatory dialog. The battery
 * item appears only while the SafeClick manager reports an icon, and the menu is rebuilt when the
 * settings screen reports a change.
 */
package com.skygd.alarmnew.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.avarnsecurity.personalarm.R;

import activities.ToolbarActivity;
import app.settings.DeveloperSettingsFragment;
import app.settings.RecordFragment;
import app.settings.SettingsFragment;
import core.AppComponent;
import logging.Logger;
import safeclick.SafeClickManager;

/**
 * The launcher: shows the Settings screen, opens Record message and Developer settings from its
 * menu, and shows the SafeClick battery while the button is connected.
 */
public class MainActivity extends ToolbarActivity implements SettingsFragment.SettingsListener
{
	public static final String TAG_SETTINGS = "settings";
	public static final String TAG_RECORD = "record";
	public static final String TAG_DEVELOPER = "developer";
	public static final int MENU_RECORD = 1;
	public static final int MENU_DEVELOPER = 2;
	public static final int MENU_BATTERY = 3;
	public static final int REQUEST_PROFILE_PHOTO = 1;

	private final Logger logger = Logger.forClass( MainActivity.class );

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The listener keeps the title in step with Back and with pushed screens; the direct call
		// covers the first screen, for which no back-stack change is reported.
		getSupportFragmentManager().addOnBackStackChangedListener( this::showTitle );
		showTitle();
		// After recreation the fragment manager restores the shown fragments itself, so replacing
		// again would discard the restored Settings screen and its state.
		if( savedInstanceState == null )
		{
			getSupportFragmentManager().beginTransaction()
					.replace( android.R.id.content, SettingsFragment.newInstance(), TAG_SETTINGS )
					.commit();
		}
		handleIntent( getIntent() );
	}

	@Override
	public void onAttachFragment( Fragment fragment )
	{
		super.onAttachFragment( fragment );
		// Restored fragments attach again after recreation, so wiring the listener here keeps it
		// set, which a call made only at creation would not.
		if( fragment instanceof SettingsFragment )
		{
			( (SettingsFragment) fragment ).setListener( this );
		}
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		handleIntent( intent );
	}

	/**
	 * The disconnected SafeClick notification opens this screen with an action that asks for its
	 * instructions.
	 */
	private void handleIntent( Intent intent )
	{
		// A null intent or action matches neither constant, since equals is called on the
		// constants.
		String action = intent != null ? intent.getAction() : null;
		if( SafeClickManager.ACTION_NOT_FOUND_TO_CONNECT.equals( action ) )
		{
			showMessage( AppComponent.getInstance().getSafeClickManager().getNotFoundInstruction() );
		}
		else if( SafeClickManager.ACTION_CONNECTION_FAILED_NEED_RESET.equals( action ) )
		{
			showMessage( getString( R.string.safeclick_click_instructions ) );
		}
	}

	private void showMessage( String message )
	{
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, null ).show();
	}

	private void showScreen( Fragment fragment, String tag )
	{
		getSupportFragmentManager().beginTransaction()
				.replace( android.R.id.content, fragment, tag )
				.addToBackStack( tag )
				.commit();
	}

	/**
	 * The title follows the screen shown, also after Back or a restart: each back-stack entry is
	 * named by its screen's tag.
	 */
	private void showTitle()
	{
		int count = getSupportFragmentManager().getBackStackEntryCount();
		// For example, after opening Record message and then Developer settings the count is 2 and
		// entry 1 is named developer, giving the developer title; with a count of 0 Settings is
		// shown.
		String tag = count == 0 ? TAG_SETTINGS : getSupportFragmentManager().getBackStackEntryAt( count - 1 ).getName();
		getSupportActionBar().setTitle( TAG_RECORD.equals( tag ) ? R.string.record_message
				: TAG_DEVELOPER.equals( tag ) ? R.string.title_developer : R.string.title_settings );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		menu.add( Menu.NONE, MENU_BATTERY, Menu.NONE, R.string.ble_button ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		menu.add( Menu.NONE, MENU_RECORD, Menu.NONE, R.string.record_message );
		menu.add( Menu.NONE, MENU_DEVELOPER, Menu.NONE, R.string.title_developer );
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		int batteryIcon = AppComponent.getInstance().getSafeClickManager().getBatteryIconResource();
		MenuItem battery = menu.findItem( MENU_BATTERY );
		// An icon resource of 0 hides the item, so the battery shows only while the SafeClick
		// manager reports one.
		battery.setVisible( batteryIcon != 0 );
		if( batteryIcon != 0 )
		{
			battery.setIcon( batteryIcon );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if( item.getItemId() == MENU_RECORD )
		{
			showScreen( RecordFragment.newInstance(), TAG_RECORD );
			return true;
		}
		if( item.getItemId() == MENU_DEVELOPER )
		{
			showScreen( DeveloperSettingsFragment.newInstance( true ), TAG_DEVELOPER );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onProfilePhotoRequested()
	{
		// Any app that can supply an image may answer; the request is tagged with
		// REQUEST_PROFILE_PHOTO.
		Intent pick = new Intent( Intent.ACTION_GET_CONTENT ).setType( "image/*" );
		startActivityForResult( Intent.createChooser( pick, getString( R.string.profile_photo ) ), REQUEST_PROFILE_PHOTO );
	}

	@Override
	public void onSettingsUpdated()
	{
		// Rebuilding the menu runs onPrepareOptionsMenu again, which rereads the battery icon.
		invalidateOptionsMenu();
	}

	/**
	 * The safety timer screen is not part of this code.
	 */
	@Override
	public void navigateTo( int viewId )
	{
		logger.info( "navigateTo " + getResources().getResourceEntryName( viewId ) );
	}
}
