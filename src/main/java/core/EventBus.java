/*
 * Listeners sit in a copy-on-write set, so one registered twice is called once. post iterates a
 * snapshot, so a listener may register or unregister others during delivery without affecting the
 * current round.
 */
package core;

import java.util.concurrent.CopyOnWriteArraySet;

import alarm.ProgressListener;

/**
 * Delivers each posted event, on the posting thread, to every registered listener.
 */
public class EventBus
{
	private final CopyOnWriteArraySet<ProgressListener> listeners = new CopyOnWriteArraySet<>();

	public void register( ProgressListener listener )
	{
		listeners.add( listener );
	}

	public void unregister( ProgressListener listener )
	{
		listeners.remove( listener );
	}

	@SuppressWarnings( "unchecked" )
	public void post( Object topic, String action, Object data )
	{
		for( ProgressListener listener : listeners )
		{
			listener.onProgress( topic, action, data );
		}
	}
}
