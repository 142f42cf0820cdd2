package config;

/**
 * Preset alarm servers: names[i] is the label of urls[i].
 */
public final class ServerUrls
{
	public static final String[] names = { "Production", "Staging", "Test" };
	public static final String[] urls = { "https://alarm.example.com", "https://staging.alarm.example.com", "https://test.alarm.example.com" };

	private ServerUrls()
	{
	}
}
