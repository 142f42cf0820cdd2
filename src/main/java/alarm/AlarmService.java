package alarm;

/**
 * The alarm side of the app, as far as this code names it: where an alarm comes from.
 */
public final class AlarmService
{
	public enum AlarmSource
	{
		AlarmSourceSafeClick
	}

	private AlarmService()
	{
	}
}
