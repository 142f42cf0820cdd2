package safetytimer;

import core.AppComponent;

public final class SafetyTimerHelper
{
	public static final String SAFETY_TIMER_SET_ON_SERVER = "SAFETY_TIMER_SET_ON_SERVER";

	private SafetyTimerHelper()
	{
	}

	/**
	 * Brings the stored flag that tells whether a safety timer is set on the server up to date
	 * before it is read.
	 */
	public static void refresh()
	{
		AppComponent.getInstance().getPreferences().reload( SAFETY_TIMER_SET_ON_SERVER );
	}
}
