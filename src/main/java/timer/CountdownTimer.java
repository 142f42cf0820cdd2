/*
 * Counts down on a Handler bound to the given looper. start fixes a stop time on the
 * elapsed-realtime clock and posts tick. tick calls onTick with the time left and reposts itself
 * until that time passes, then calls onFinish. cancel sets a flag and drops pending ticks.
 */
package timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down to a time in the future, calling onTick every interval and onFinish at the end, on
 * the given looper.
 */
public abstract class CountdownTimer
{
	private final long millisInFuture;
	private final long interval;
	private final Handler handler;
	private long stopTime;
	private volatile boolean cancelled;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if( cancelled )
			{
				return;
			}
			long left = stopTime - SystemClock.elapsedRealtime();
			if( left <= 0 )
			{
				onFinish();
			}
			else
			{
				onTick( left );
				// Waiting min(left, interval) makes the last wait end on the stop time. With 2500
				// ms left and a 1000 ms interval, ticks fall near 2500, 1500 and 500 ms, then
				// finish.
				handler.postDelayed( this, Math.min( left, interval ) );
			}
		}
	};

	public CountdownTimer( Looper looper, long millisInFuture, long interval )
	{
		this.handler = new Handler( looper );
		this.millisInFuture = millisInFuture;
		this.interval = interval;
	}

	public abstract void onTick( long millisUntilFinished );

	public abstract void onFinish();

	public synchronized CountdownTimer start()
	{
		cancelled = false;
		stopTime = SystemClock.elapsedRealtime() + millisInFuture;
		// Removing any pending tick first keeps a restart from running two tick chains.
		handler.removeCallbacks( tick );
		handler.post( tick );
		return this;
	}

	public synchronized void cancel()
	{
		cancelled = true;
		handler.removeCallbacks( tick );
	}
}
