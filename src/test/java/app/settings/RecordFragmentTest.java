/*
 * Tests the Record message screen against the app's RecordingManager: recording with a clock that
 * stops itself at 20 seconds, playback, stop, delete, the status shown for a stored recording, and
 * stopping when the screen is left. Recorder and player run on Robolectric's media shadows.
 * Private fields are read by reflection, and tick drives the screen's clock task by hand on
 * virtual time.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avarnsecurity.personalarm.R;
import com.skygd.alarmnew.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import core.AppComponent;
import recording.RecordingManager;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {
    private final RecordingManager recordings = AppComponent.getInstance().getRecordingManager();
    private MainActivity activity;
    private RecordFragment fragment;

    /** Makes a recording of the given length in the recording part (none for 0), then opens Record message from the menu. */
    private void open(int recordedSeconds) throws Exception {
        // Sixteen bytes are written to the file, and the virtual clock is advanced between start
        // and stop, so the manager stores the given number of seconds.
        if (recordedSeconds > 0) {
            Files.write(recordings.getRecordingFile().toPath(), new byte[16]);
            recordings.onRecordingStart();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(recordedSeconds));
            recordings.onRecordingStop();
            recordings.updateRecording();
        }
        // Every media source reports 5000 ms, so playback lasts five seconds whatever was
        // recorded, and the progress figures below rely on it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_RECORD));
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (RecordFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_RECORD);
    }

    private Object field(String name) throws Exception {
        Field f = RecordFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(fragment);
    }

    /** Stands in for the clock's Timer thread: each second of (virtual) time runs its task once. */
    private void tick(int seconds) throws Exception {
        ((Timer) field("timer")).cancel();
        TimerTask task = (TimerTask) field("timerTask");
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            task.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertStatus(String label, String time, boolean deleteEnabled) {
        assertEquals(label, text(R.id.textViewRecordMessageLabel));
        assertEquals(time, text(R.id.textViewTimeText));
        assertEquals(deleteEnabled, activity.findViewById(R.id.buttonDelete).isEnabled());
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress();
    }

    @Test
    public void recordRunsClockAndStopsItselfAt20s() throws Exception {
        open(0);
        assertStatus("No recorded message", "00:00", false);
        click(R.id.buttonStartRecording);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field("recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(recordings.getRecordingFile().toString(), recorder.getOutputPath());
        tick(1);
        assertStatus("Recording…", "00:01", false);
        // Recording progress is time out of the 20-second limit: 1 s of 20 gives 5.
        assertEquals(5, progress());
        // Reaching 20 s must stop and release the recorder without a stop click, and the manager
        // must then hold 20 seconds.
        tick(19);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertStatus("A recorded message exists", "00:20", true);
        assertEquals(20, recordings.getRecordingDuration());
    }

    @Test
    public void playPlaysWithClockAndStopsOnCompletion() throws Exception {
        open(5);
        click(R.id.buttonPlay);
        MediaPlayer player = (MediaPlayer) field("player");
        assertTrue(player.isPlaying());
        tick(2);
        assertStatus("Playing…", "00:02", false);
        // Playback progress uses the 5000 ms length: 2 s of 5 gives 40.
        assertEquals(40, progress());
        tick(3);
        // After 5 s completion returns the player to IDLE and the status to the stored recording.
        // A second Play shows the same player object can start again.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
        assertStatus("A recorded message exists", "00:05", true);
        click(R.id.buttonPlay);
        assertTrue(player.isPlaying());
    }

    /** A device's player: an empty file fails to prepare and leaves the player in its error state. */
    @Implements(MediaPlayer.class)
    public static class EmptyFileFailsToPrepare extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void prepare() {
            // EMULATE makes calls made in a wrong state behave as on a device instead of throwing
            // from the shadow.
            setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
            // Only a zero-length recording file triggers the failure; otherwise the normal shadow
            // prepare runs.
            if (AppComponent.getInstance().getRecordingManager().getRecordingFile().length() == 0) {
                setState(State.ERROR);
                EmptyFileFailsToPrepare.<RuntimeException>raise(new IOException("Prepare failed."));
            }
            super.prepare();
        }

        /** Throws the IOException that MediaPlayer.prepare declares, past the shadow's signature. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable t) throws T {
            // Because generics are erased at run time, the cast to T does nothing, and the checked
            // IOException leaves a method that declares none.
            throw (T) t;
        }
    }

    @Test
    @Config(shadows = EmptyFileFailsToPrepare.class)
    public void playAfterAFailedPrepareStillPlaysTheNextRecording() throws Exception {
        // The recording file has no bytes, so the first Play fails to prepare. Once the file holds
        // data, the same player must play, so the failure must not leave it unusable.
        open(0);
        click(R.id.buttonPlay);
        MediaPlayer player = (MediaPlayer) field("player");
        assertFalse(player.isPlaying());
        Files.write(recordings.getRecordingFile().toPath(), new byte[16]);
        click(R.id.buttonPlay);
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopEndsRecordingAndPlayback() throws Exception {
        open(0);
        click(R.id.buttonStartRecording);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field("recorder"));
        tick(3);
        // Stop while recording releases the recorder and keeps 3 s as the length. Stop while
        // playing halts the player and leaves that status unchanged.
        click(R.id.buttonStopRecording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertStatus("A recorded message exists", "00:03", true);
        click(R.id.buttonPlay);
        click(R.id.buttonStopRecording);
        assertFalse(((MediaPlayer) field("player")).isPlaying());
        assertStatus("A recorded message exists", "00:03", true);
    }

    @Test
    public void deleteRemovesTheRecording() throws Exception {
        open(5);
        // Delete removes the file and clears the stored length, so the status falls back to no
        // message.
        click(R.id.buttonDelete);
        assertFalse(recordings.getRecordingFile().exists());
        assertStatus("No recorded message", "00:00", false);
        assertEquals(0, recordings.getRecordingDuration());
    }

    @Test
    public void statusFollowsTheRecordingPart() throws Exception {
        open(75);
        // 75 seconds show as minutes and seconds, 01:15.
        assertStatus("A recorded message exists", "01:15", true);
    }

    @Test
    public void leavingTheScreenStopsRecordingAndPlayback() throws Exception {
        open(0);
        click(R.id.buttonStartRecording);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field("recorder"));
        // Back while recording releases the recorder. Reopening from the menu gives a new
        // fragment, so it is looked up again before its player is read.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_RECORD));
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (RecordFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_RECORD);
        click(R.id.buttonPlay);
        MediaPlayer player = (MediaPlayer) field("player");
        assertTrue(player.isPlaying());
        // Back during playback stops the player.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
    }
}
