package core;

import android.app.Application;

public class PersonalAlarmApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AppComponent.init( this );
	}
}
