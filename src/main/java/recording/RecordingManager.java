package recording;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

import preferences.AppPreferences;

/**
 * The one recorded message: its file, and its length in seconds, measured from the start to the
 * stop of the recording.
 */
public class RecordingManager
{
	static final String KEY_RECORDING_DURATION = "recording_duration";

	private final File recordingFile;
	private final AppPreferences preferences;
	private long startedAt = -1;
	private int recordedSeconds;

	public RecordingManager( Context context, AppPreferences preferences )
	{
		this.recordingFile = new File( context.getFilesDir(), "message.amr" );
		this.preferences = preferences;
		this.recordedSeconds = preferences.getInt( KEY_RECORDING_DURATION, 0 );
	}

	public File getRecordingFile()
	{
		return recordingFile;
	}

	/**
	 * 0 when there is no recording.
	 */
	public int getRecordingDuration()
	{
		return preferences.getInt( KEY_RECORDING_DURATION, 0 );
	}

	public void onRecordingStart()
	{
		startedAt = SystemClock.elapsedRealtime();
	}

	public void onRecordingStop()
	{
		if( startedAt >= 0 )
		{
			recordedSeconds = Math.round( ( SystemClock.elapsedRealtime() - startedAt ) / 1000f );
			startedAt = -1;
		}
	}

	/**
	 * Stores the length of the recording on file, 0 once the file is gone.
	 */
	public void updateRecording()
	{
		preferences.putInt( KEY_RECORDING_DURATION, recordingFile.exists() ? recordedSeconds : 0 );
	}
}
