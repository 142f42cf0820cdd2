package alarm;

/**
 * Receives the events posted on the app's event bus; subclasses override onProgress.
 */
public class ProgressListener<T, D>
{
	public void onProgress( T topic, String action, D data )
	{
	}
}
