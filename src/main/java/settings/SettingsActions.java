package settings;

/**
 * Actions posted on the app's event bus about settings.
 */
public final class SettingsActions
{
	/**
	 * Stored settings changed; the data maps each changed key to its new value.
	 */
	public static final String ACTION_SETTING_CHANGED = "ACTION_SETTING_CHANGED";

	private SettingsActions()
	{
	}
}
