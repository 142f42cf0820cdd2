package core;

import android.app.Application;

import com.avarnsecurity.personalarm.R;

public class PersonalAlarmApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AppComponent.init( this );
		// A switched-on SafeClick reconnects the remembered button when the app starts.
		if( AppComponent.getInstance().getPreferences().getBoolean( getString( R.string.key_safe_click ), false ) )
		{
			AppComponent.getInstance().getSafeClickManager().initializeSafeClickAndConnect( false );
		}
	}
}
