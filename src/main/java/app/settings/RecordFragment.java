/*
 * Records a short microphone message into the file provided by the recording manager, plays it
 * back, and deletes it. A three-value RecordState gates the play, record and stop buttons. Each
 * active session owns a fresh java.util.Timer whose one-second ticks are posted to the UI thread
 * to update the time text and the progress bar. stopPlaying and stopRecording return everything to
 * E_Stopped, clear the timer, refresh the label and re-enable delete. onStop calls whichever
 * matches the current state, so nothing keeps running once the fragment stops. The MediaPlayer is
 * created in onCreateView, while a new MediaRecorder is created for every recording.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.avarnsecurity.personalarm.R;
import com.skygd.alarmnew.ui.customview.SAutoBgButton;

import core.AppComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RecordFragment extends BaseFragment
{
    /**
     * Obtained from the recording manager in onCreateView; recording, playback and delete all work
     * on this one file.
     */
    private File recordFile;
    View rootView = null;

    /**
     * Each startRecording creates a new recorder, and stopRecording resets and releases it, so a
     * recorder is never reused.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    /**
     * True once the player has a data source. Every player.reset() clears it, so the next playback
     * sets the file again.
     */
    private boolean sourcePrepared = false;
    /**
     * One timer is shared by playback and recording. A cancelled Timer cannot schedule again, so
     * each start replaces it.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Counts seconds of the current session. The recording tick uses it for the displayed time and
     * for the 20-second limit.
     */
    private int elapsedSeconds = 0;
    private ProgressBar progressBar = null;
    private TextView timeText = null;
    private TextView messageLabel = null;
    private ImageButton deleteButton;

    enum RecordState
    {
        E_Stopped,
        E_Recording,
        E_Playing
    }
    /**
     * Set to E_Stopped in onCreateView and switched only by the start and stop methods and by the
     * playback tick.
     */
    RecordState state;

    private final MediaPlayer.OnCompletionListener completionListener = this::onPlaybackCompleted;

    /**
     * Plays the recorded file if nothing else is active. It sets the data source when one is not
     * yet set, prepares the player, starts it, and schedules a tick every second after a
     * one-second delay.
     */
    private void startPlayback()
    {
        Log.d("RECORD_FRAGMENT_TAG", "Play Message");
        logger.log("Play Message");

        // Calls made while recording or playing are ignored, so a second session cannot start over
        // the first.
        if (state != RecordState.E_Stopped) {
            Log.d("RECORD_FRAGMENT_TAG", "Recorder state not Stopped");
            return;
        }
        if (timer == null) {
            timer = new Timer("Recording Timer");
        }
        else {
            timer.cancel();
            timer = new Timer("Recording Timer");
        }
        timerTask = new TimerTask() {

            @Override
            public void run() {

                // Ticks run on the timer thread. UI changes are posted to the UI thread and
                // skipped when getActivity() is null.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(this::updatePlaybackTime);
            }

            @SuppressLint("SetTextI18n")
            private void updatePlaybackTime()
            {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // The elapsed time comes from the player position in milliseconds. For example,
                // 75500 gives 75 seconds, which shows as "01:15". Progress is the percentage of
                // the duration, so 7500 of 20000 ms gives 37.
                if (player.isPlaying()) {
                    elapsedSeconds++;
                    int position = player.getCurrentPosition();
                    int duration = player.getDuration();
                    int seconds = position / 1000;
                    int minutes = seconds / 60;
                    seconds = seconds - minutes * 60;
                    timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                    // UI progress indicator to handle the progress changes
                    progressBar.setProgress((int) (((float) position / duration) * 100));
                    if (position >= duration) {
                        timer.cancel();
                        if (state == RecordState.E_Playing) {
                            stopPlaying();
                        } else if (state == RecordState.E_Recording) {
                            stopRecording();
                        }
                        elapsedSeconds = 0;
                    }
                } else {
                    // When the player has stopped on its own, only the state is set back, because
                    // the completion listener does the rest of the cleanup.
                    state = RecordState.E_Stopped;
                }
            }
        };
        elapsedSeconds = 0;
        progressBar.setProgress(0);
        timeText.setText("00:00");
        if (!this.sourcePrepared)
        {
            // The file is opened only to hand its descriptor to the player; a missing file ends
            // playback silently.
            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(recordFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            try {
                player.setDataSource(fileInputStream.getFD());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                // The player keeps its own copy of the descriptor, so the stream is closed here.
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            sourcePrepared = true;
        }
        // If preparing fails, the player is reset and the source flag cleared, so the next attempt
        // starts again from the idle state.
        try {
            player.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            player.reset();
            sourcePrepared = false;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            player.reset();
            sourcePrepared = false;
            return;
        }

        state = RecordState.E_Playing;
        updateStatusLabel();
        setDeleteEnabled(false);
        player.start();
        // The first tick comes one second after start, matching a display that starts at "00:00".
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    @SuppressLint("SetTextI18n")
    private void startRecording()
    {
        AppComponent.getInstance().getRecordingManager().onRecordingStart();

        recorder = new MediaRecorder();
        try {
            // Deleting and recreating the file makes each recording start from an empty file.
            if (recordFile.exists()) {
                try {
                    recordFile.delete();
                    recordFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    recordFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The record button's background is swapped here; stopRecording swaps it back.
            rootView.findViewById(R.id.buttonStartRecording).setBackgroundResource(R.drawable.recknapp2);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioEncodingBitRate(12200);
            recorder.setOutputFile(recordFile.toString());
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            stopRecording();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
            return;
        }
        try {
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopRecording();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            stopRecording();
            return;
        }
        try {
            recorder.start();
            setDeleteEnabled(false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopRecording();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
            return;
        }
        Log.d("RECORD_FRAGMENT_TAG", "Start Recording");

        // This check comes after the recorder has started; when it returns early, no timer is
        // scheduled for the recording.
        if (state != RecordState.E_Stopped) {
            Log.d("RECORD_FRAGMENT_TAG", "Recording state not Stopped");
            return;
        }
        if (timer == null) {
            timer = new Timer("Recording Timer");
        }
        else {
            timer.cancel();
            timer = new Timer("Recording Timer");
        }
        timerTask = new TimerTask() {

            @Override
            public void run()
            {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(this::updateRecordingTime);
            }

            @SuppressLint("SetTextI18n")
            private void updateRecordingTime()
            {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                elapsedSeconds++;
                // UI progress indicator to handle the progress changes
                progressBar.setProgress(elapsedSeconds*5);
                timeText.setText(String.format(Locale.getDefault(),"%02d:%02d", 0, elapsedSeconds));
                // recording stops automatically after 20 seconds
                if (elapsedSeconds == 20) {
                    timer.cancel();
                    if (state == RecordState.E_Playing) {
                        stopPlaying();
                    } else if (state == RecordState.E_Recording) {
                        stopRecording();
                    }
                }
            }
        };
        elapsedSeconds = 0;
        progressBar.setProgress(0);
        timeText.setText("00:00");
        state = RecordState.E_Recording;
        updateStatusLabel();
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    @SuppressLint("SetTextI18n")
    private void stopPlaying()
    {
        Log.d("RECORD_FRAGMENT_TAG", "Stop Playing");
        if (timer != null) {
            timer.cancel();
            timer = null;
            elapsedSeconds = 0;
        }
        state = RecordState.E_Stopped;
        player.stop();
        player.reset();
        sourcePrepared = false;
        progressBar.setProgress(0);
        timeText.setText("00:00");
        updateStatusLabel();
        setDeleteEnabled(true);
    }

    @SuppressLint("SetTextI18n")
    private void stopRecording()
    {
        AppComponent.getInstance().getRecordingManager().onRecordingStop();

        Log.d("RECORD_FRAGMENT_TAG", "Stop Recording");
        rootView.findViewById(R.id.buttonStartRecording).setBackgroundResource(R.drawable.recknapp1);
        state = RecordState.E_Stopped;
        if (timer != null) {
            timer.cancel();
            timer = null;
            elapsedSeconds = 0;
        }
        try {
            progressBar.setProgress(0);
            timeText.setText("00:00");
            // recorder.stop can throw, for example when almost no audio was captured. Both catches
            // let the reset and release still run.
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder.reset();
        recorder.release();

        AppComponent.getInstance().getRecordingManager().updateRecording();
        setDeleteEnabled(true);
        updateStatusLabel();
    }

    /**
     * Registered on the player, so natural end of playback goes through the same cleanup as
     * pressing stop.
     */
    private void onPlaybackCompleted(MediaPlayer mediaPlayer)
    {
        stopPlaying();
    }

    private void onPlayClick(View view)
    {
        if (state == RecordState.E_Stopped)
            startPlayback();
    }

    private void onRecordClick(View view)
    {
        if (state == RecordState.E_Stopped)
            startRecording();
    }

    /**
     * Stops whichever session is active; in E_Stopped it does nothing.
     */
    private void onStopClick(View view)
    {
        if (state == RecordState.E_Playing)
            stopPlaying();
        else if (state == RecordState.E_Recording)
            stopRecording();
    }

    /**
     * Left empty; pressing OK closes the dialog without doing anything else.
     */
    private static void onOkClicked(DialogInterface dialogInterface, int i)
    {
    }

    private static void onCancelClicked(DialogInterface dialogInterface, int i)
    {
        dialogInterface.cancel();
    }

    /**
     * Shows a text input dialog. Its button is hidden in onCreateView, so this handler cannot
     * normally be reached.
     */
    private void onTextMessageClick(View view)
    {
        if (getActivity() == null) {
            return;
        }
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.input_text_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false)
        .setPositiveButton(getString(R.string.ok), RecordFragment::onOkClicked)
        .setNegativeButton(getString(R.string.cancel), RecordFragment::onCancelClicked);
        builder.create().show();
    }

    /**
     * Deletes the file only if it exists, then has the manager refresh so the label switches to
     * the no-recording text.
     */
    private void onDeleteClick(View view)
    {
        if (recordFile.exists()) {
            recordFile.delete();
            AppComponent.getInstance().getRecordingManager().updateRecording();
            updateStatusLabel();
            setDeleteEnabled(false);
        }
    }

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    /**
     * Besides disabling the button, it tints the icon with a multiply filter when disabled and
     * removes the filter when enabled.
     */
    private void setDeleteEnabled(boolean enabled)
    {
        deleteButton.setEnabled(enabled);
        if (!enabled) {
            deleteButton.getDrawable().setColorFilter(0xaaFFFFFF, PorterDuff.Mode.MULTIPLY);
        } else
            deleteButton.getDrawable().setColorFilter(null);
    }

    @SuppressLint("SetTextI18n")
    private void updateStatusLabel()
    {
        // In the stopped state, the label and time show the manager's stored duration in seconds;
        // for example, 75 shows as "01:15". While playing or recording, only the message text
        // changes and the ticks update the time.
        switch (state) {

            case E_Stopped:

                // Skipped when the fragment is detached, because getString needs a context.
                if (getActivity() != null) {
                    int duration = AppComponent.getInstance().getRecordingManager().getRecordingDuration();
                    if (duration > 0) {
                        messageLabel.setText(getString(R.string.recording_exists));
                        int minutes = duration / 60;
                        int seconds = duration - minutes * 60;
                        timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                    } else {
                        messageLabel.setText(getString(R.string.no_recording));
                        timeText.setText("00:00");
                    }
                }
                break;

            case E_Playing:
                messageLabel.setText(getString(R.string.record_playing));
                break;

            case E_Recording:
                messageLabel.setText(getString(R.string.record_recording));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_record, container, false);
        state = RecordState.E_Stopped;

        Log.d(getClass().getName(), "Send STOP_AUDIO_RECORDING");

        // The file is created up front if it is missing, so later existence and length checks work
        // on a real file.
        recordFile = AppComponent.getInstance().getRecordingManager().getRecordingFile();
        if (!recordFile.exists()) {
            try {
                recordFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        progressBar=  rootView.findViewById(R.id.progressBar1);
        progressBar.getProgressDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);

        SAutoBgButton buttonPlay = rootView.findViewById(R.id.buttonPlay);
        SAutoBgButton buttonStartRecording =  rootView.findViewById(R.id.buttonStartRecording);
        SAutoBgButton buttonStopRecording =  rootView.findViewById(R.id.buttonStopRecording);
        SAutoBgButton buttonTextMessage =  rootView.findViewById(R.id.buttonTextMessage);
        buttonTextMessage.setVisibility(View.GONE);
        timeText = rootView.findViewById(R.id.textViewTimeText);
        messageLabel = rootView.findViewById(R.id.textViewRecordMessageLabel);
        buttonPlay.setOnClickListener(this::onPlayClick);
        buttonStartRecording.setOnClickListener(this::onRecordClick);
        buttonStopRecording.setOnClickListener(this::onStopClick);
        buttonTextMessage.setOnClickListener(this::onTextMessageClick);

        Log.d("RECORD_FRAGMENT_TAG", "Creating MediaRecorder");
        if (recorder != null) {
            Log.d("RECORD_FRAGMENT_TAG", "MediaRecorder created");
        } else {
            Log.d("RECORD_FRAGMENT_TAG", "MediaRecorder creation error");
        }
        Log.d("RECORD_FRAGMENT_TAG", "Creating MediaPlayer");
        // A new player is created each time the view is built, and its completion listener runs
        // stopPlaying.
        player = new MediaPlayer();
        player.setOnCompletionListener(completionListener);
        Log.d("RECORD_FRAGMENT_TAG", "MediaPlayer created");

        deleteButton =  rootView.findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(this::onDeleteClick);

        // Delete is enabled only when the file has content, because onCreateView may just have
        // created it empty.
        if (recordFile.exists() && recordFile.length() != 0)
            setDeleteEnabled(true);
        else
            setDeleteEnabled(false);
        updateStatusLabel();
        return rootView;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // stop playing or recording
        if (state == RecordState.E_Playing)
            stopPlaying();
        else if (state == RecordState.E_Recording)
            stopRecording();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

}
