/*
 * Wraps android.util.Log with a tag made from a class or dotted name; info and log write at the
 * same info level.
 */
package logging;

import android.util.Log;

/**
 * Named logger over android.util.Log.
 */
public class Logger
{
	private final String tag;

	private Logger( String name )
	{
		// android.util.Log tags longer than 23 characters are rejected on older releases.
		String simple = name.substring( name.lastIndexOf( '.' ) + 1 );
		// For example, alarm.AlarmController becomes AlarmController, 15 characters, kept whole. A
		// name without a dot is used as is, since lastIndexOf gives -1.
		this.tag = simple.length() > 23 ? simple.substring( 0, 23 ) : simple;
	}

	public static Logger getLogger( String name )
	{
		return new Logger( name );
	}

	public static Logger forClass( Class<?> type )
	{
		return new Logger( type.getName() );
	}

	public void debug( String message )
	{
		Log.d( tag, message );
	}

	public void info( String message )
	{
		Log.i( tag, message );
	}

	public void log( String message )
	{
		Log.i( tag, message );
	}

	public void error( String message, Throwable throwable )
	{
		Log.e( tag, message, throwable );
	}
}
