package alarm;

/**
 * What an event on the app's event bus is about.
 */
public enum ProgressTopic
{
	SETTINGS
}
