/*
 * Plays a continuous sine tone on one stereo channel while the user tunes its frequency with
 * preset buttons, ±10 and ±100 steps or a seek bar. On Next it stores the frequency for the ear
 * chosen in Configuration.currentConfigType and opens OctaveActivity. Every change follows one
 * order: setAudioTrackFlush clears keepGoing and pauses the track, writeAudioSample copies
 * currentFrequency into sampleFrequency only while the track is not playing, and a new
 * WriteSampleTask builds one clip from sampleFrequency. That task writes the clip repeatedly until
 * keepGoing is cleared or a newer task replaces it, and the track is created lazily and released
 * when leaving the screen.
 */
package app.lorranor.mobile.lorranor;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.EarType;

import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_DURATION;
import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_MAX_FREQ;
import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_MIN_FREQ;
import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_SAMPLE_RATE;
import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_SEEKBAR_STEP;
import static app.lorranor.mobile.lorranor.common.Constants.VOL_FULL;
import static app.lorranor.mobile.lorranor.common.Constants.VOL_MUTE;

/**
 * Plays a continuous sine tone through one ear so the user can match their lorranor pitch,
 * adjustable from 250 to 14000 Hz, and saves the chosen frequency for the ear in Configuration.
 */
public class MeasureActivity extends BottomMenuListenerActivity implements View.OnClickListener{
    private static final String TAG = MeasureActivity.class.getSimpleName();

    /**
     * Assigned to this activity in onCreate and cleared in onDestroy.
     */
    public static Context measureContext;

    /**
     * Created lazily by isAudioTrackReady on first use. The Next and Cancel buttons and onDestroy
     * release it and set it to null, after which the next readiness check builds a fresh one.
     */
    private AudioTrack audioTrack;
    /**
     * Frequency the background task synthesizes. It lags currentFrequency until writeAudioSample
     * succeeds, which happens only while the track is not playing.
     */
    private int sampleFrequency;
    /**
     * Loop condition for WriteSampleTask, set on the UI thread and read on the task's thread.
     * Clearing it ends the write loop after the write in progress returns.
     */
    private boolean keepGoing;
    /**
     * Most recently started task; an older task still looping compares itself with this field and
     * exits once it has been replaced.
     */
    private WriteSampleTask writeSampleTask;
    /**
     * Frequency in Hz shown on screen, mirrored on the seek bar and saved for the current ear on
     * Next.
     */
    private int currentFrequency;

    ImageButton btnHz1000;
    ImageButton btnHz10000;
    ImageButton btnHz11000;
    ImageButton btnHz12000;
    ImageButton btnHz13000;
    ImageButton btnHz14000;
    ImageButton btnHz2000;
    ImageButton btnHz250;
    ImageButton btnHz3000;
    ImageButton btnHz4000;
    ImageButton btnHz500;
    ImageButton btnHz5000;
    ImageButton btnHz6000;
    ImageButton btnHz7000;
    ImageButton btnHz8000;
    ImageButton btnHz9000;

    ImageButton btnHzPlus10;
    ImageButton btnHzMinus10;
    ImageButton btnHzPlus100;
    ImageButton btnHzMinus100;

    ImageButton btnCancel;
    ImageButton btnNext;

    ImageButton btnMeasureStart;
    ImageButton btnMeasureStop;

    TextView tvFrequencyViewing;

    SeekBar sbFreqMove;

    @Override
    protected void onResume() {
        // Assigned before super.onResume, so anything the superclass does in its onResume already
        // sees this menu id.
        currentMenu = R.id.btn_menu2;

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure);
        measureContext = this;
        // Starting from null makes the writeAudioSample call below create the track, which is not
        // yet playing, so sampleFrequency takes the stored frequency. No sound plays until Start
        // or a frequency change launches a task.
        audioTrack = null;
        tvFrequencyViewing = findViewById(R.id.tv_measure_frequency);

        // Any ear type other than LEFT reads the right-ear value, matching how Next saves it.
        if(Configuration.getInstance().currentConfigType == EarType.LEFT){
            currentFrequency = Configuration.getInstance().getLeftLorranorFreq();
        } else {
            currentFrequency = Configuration.getInstance().getRightLorranorFreq();
        }
        writeAudioSample(currentFrequency);
        tvFrequencyViewing.setText(currentFrequency + " Hz");

        btnMeasureStart = findViewById(R.id.btn_measure_start);
        btnMeasureStart.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    // Replays sampleFrequency as last stored; the empty string argument is ignored
                    // by doInBackground. Disabling Start keeps this button from launching a second
                    // task while one runs.
                    keepGoing = true;
                    writeSampleTask = new WriteSampleTask();
                    writeSampleTask.execute("");
                    btnMeasureStop.setEnabled(true);
                    btnMeasureStart.setEnabled(false);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        btnMeasureStop = findViewById(R.id.btn_measure_stop);
        btnMeasureStop.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only pauses and flushes: queued audio is discarded so sound stops at once, but
                // the track is kept for the next Start.
                keepGoing = false;
                if(audioTrack != null){
                    audioTrack.pause();
                    audioTrack.flush();
                }
                btnMeasureStop.setEnabled(false);
                btnMeasureStart.setEnabled(true);
            }
        });
        btnNext = findViewById(R.id.btn_measure_ok);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the write loop and fully stops the track before the frequency is saved and
                // the screen changes.
                keepGoing = false;
                if(audioTrack != null){
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.stop();
                }
                // Saves for LEFT or, for any other ear type, for the right ear, so the next screen
                // sees the tuned value.
                if(Configuration.getInstance().currentConfigType == EarType.LEFT){
                    Configuration.getInstance().setLeftLorranorFreq(currentFrequency);
                } else {
                    Configuration.getInstance().setRightLorranorFreq(currentFrequency);
                }
                Intent intent = new Intent(MeasureActivity.this, OctaveActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();

                // finish() does not return early from this method, so the track is still released
                // here after navigation is requested.
                if(audioTrack != null){
                    audioTrack.release();
                    audioTrack = null;
                }
            }
        });
        btnCancel = findViewById(R.id.btn_measure_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same shutdown as Next, except that nothing is saved and control returns to
                // EarSelectionActivity.
                keepGoing = false;
                if(audioTrack != null){
                    audioTrack.pause();
                    audioTrack.flush();
                }
                Intent intent = new Intent(MeasureActivity.this, EarSelectionActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();

                if(audioTrack != null){
                    audioTrack.release();
                    audioTrack = null;
                }
            }
        });


        btnHz250 = findViewById(R.id.btn_measure_250);
        btnHz500 = findViewById(R.id.btn_measure_500);
        btnHz1000 = findViewById(R.id.btn_measure_1000);
        btnHz2000 = findViewById(R.id.btn_measure_2000);
        btnHz3000 = findViewById(R.id.btn_measure_3000);
        btnHz4000 = findViewById(R.id.btn_measure_4000);
        btnHz5000 = findViewById(R.id.btn_measure_5000);
        btnHz6000 = findViewById(R.id.btn_measure_6000);
        btnHz7000 = findViewById(R.id.btn_measure_7000);
        btnHz8000 = findViewById(R.id.btn_measure_8000);
        btnHz9000 = findViewById(R.id.btn_measure_9000);
        btnHz10000 = findViewById(R.id.btn_measure_10000);
        btnHz11000 = findViewById(R.id.btn_measure_11000);
        btnHz12000 = findViewById(R.id.btn_measure_12000);
        btnHz13000 = findViewById(R.id.btn_measure_13000);
        btnHz14000 = findViewById(R.id.btn_measure_14000);

        btnHz250.setOnClickListener(this);
        btnHz500.setOnClickListener(this);
        btnHz1000.setOnClickListener(this);
        btnHz2000.setOnClickListener(this);
        btnHz3000.setOnClickListener(this);
        btnHz4000.setOnClickListener(this);
        btnHz5000.setOnClickListener(this);
        btnHz6000.setOnClickListener(this);
        btnHz7000.setOnClickListener(this);
        btnHz8000.setOnClickListener(this);
        btnHz9000.setOnClickListener(this);
        btnHz10000.setOnClickListener(this);
        btnHz11000.setOnClickListener(this);
        btnHz12000.setOnClickListener(this);
        btnHz13000.setOnClickListener(this);
        btnHz14000.setOnClickListener(this);

        btnHzMinus10 = findViewById(R.id.btn_measure_minus10);
        btnHzPlus10 = findViewById(R.id.btn_measure_plus10);
        btnHzMinus100 = findViewById(R.id.btn_measure_minus100);
        btnHzPlus100 = findViewById(R.id.btn_measure_plus100);
        btnHzMinus10.setOnClickListener(this);
        btnHzPlus10.setOnClickListener(this);
        btnHzMinus100.setOnClickListener(this);
        btnHzPlus100.setOnClickListener(this);

        sbFreqMove = findViewById(R.id.seekbar_measure_frequency);
        // Progress is the frequency in Hz from 0 to MEASURE_MAX_FREQ; values below
        // MEASURE_MIN_FREQ are lifted in the listener.
        sbFreqMove.setMax(MEASURE_MAX_FREQ);
        sbFreqMove.setProgress(currentFrequency);
        sbFreqMove.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onStartTrackingTouch(SeekBar seekBar){}

            public void onStopTrackingTouch(SeekBar seekBar){}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // Programmatic setProgress calls, such as the one in setAudioTrackResume and the
                // clamp below, arrive with fromUser false and are ignored here, so they do not
                // restart the tone a second time.
                if (!fromUser)
                    return;

                // Halts the tone that is playing before a new task is started for the changed
                // value. The track must leave the playing state first, or writeAudioSample keeps
                // the old frequency.
                setAudioTrackFlush();
                // Integer division rounds down to a multiple of the step; with a step of 50,
                // progress 1234 gives 24 × 50 = 1200.
                int value = (progress / MEASURE_SEEKBAR_STEP) * MEASURE_SEEKBAR_STEP;
                // Moving the thumb back to the minimum keeps bar and tone in agreement. That call
                // is not from the user, so it does not re-enter this path.
                if(value < MEASURE_MIN_FREQ){
                    seekBar.setProgress(MEASURE_MIN_FREQ);
                    value = MEASURE_MIN_FREQ;
                }
                currentFrequency = value;
                tvFrequencyViewing.setText(currentFrequency + " Hz");
                writeAudioSample(value);

                try {
                    // Same restart as the Start button, so dragging the bar begins playback even
                    // when it was stopped.
                    keepGoing = true;
                    writeSampleTask = new WriteSampleTask();
                    writeSampleTask.execute("");
                    btnMeasureStop.setEnabled(true);
                    btnMeasureStart.setEnabled(false);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Step buttons clamp into MEASURE_MIN_FREQ..MEASURE_MAX_FREQ, so −100 from
        // MEASURE_MIN_FREQ + 30 lands on MEASURE_MIN_FREQ. Preset buttons assign their value
        // directly without clamping. Every case then restarts playback with the new value.
        switch(v.getId()){
            case R.id.btn_measure_minus100:
                currentFrequency -= 100;
                if(currentFrequency < MEASURE_MIN_FREQ){
                    currentFrequency = MEASURE_MIN_FREQ;
                }
                setAudioTrackResume();
                break;
            case R.id.btn_measure_minus10:
                currentFrequency -= 10;
                if(currentFrequency < MEASURE_MIN_FREQ){
                    currentFrequency = MEASURE_MIN_FREQ;
                }
                setAudioTrackResume();
                break;
            case R.id.btn_measure_plus100:
                currentFrequency += 100;
                if(currentFrequency > MEASURE_MAX_FREQ){
                    currentFrequency = MEASURE_MAX_FREQ;
                }
                setAudioTrackResume();
                break;
            case R.id.btn_measure_plus10:
                currentFrequency += 10;
                if(currentFrequency > MEASURE_MAX_FREQ){
                    currentFrequency = MEASURE_MAX_FREQ;
                }
                setAudioTrackResume();
                break;
            case R.id.btn_measure_250:
                currentFrequency = 250;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_500:
                currentFrequency = 500;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_1000:
                currentFrequency = 1000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_2000:
                currentFrequency = 2000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_3000:
                currentFrequency = 3000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_4000:
                currentFrequency = 4000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_5000:
                currentFrequency = 5000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_6000:
                currentFrequency = 6000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_7000:
                currentFrequency = 7000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_8000:
                currentFrequency = 8000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_9000:
                currentFrequency = 9000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_10000:
                currentFrequency = 10000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_11000:
                currentFrequency = 11000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_12000:
                currentFrequency = 12000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_13000:
                currentFrequency = 13000;
                setAudioTrackResume();
                break;
            case R.id.btn_measure_14000:
                currentFrequency = 14000;
                setAudioTrackResume();
                break;
        }
    }

    /**
     * 주파수 값이 변화할 때마다 세팅
     */
    public void setAudioTrackResume(){
        setAudioTrackFlush();

        writeAudioSample(currentFrequency);
        tvFrequencyViewing.setText(currentFrequency + " Hz");
        // This setProgress is programmatic, so the seek bar listener returns early and does not
        // start a second task.
        sbFreqMove.setProgress(currentFrequency);
        try {
            keepGoing = true;
            // A fresh task is needed for each change because a task builds its clip from
            // sampleFrequency once, before its write loop, and never rebuilds it.
            writeSampleTask = new WriteSampleTask();
            writeSampleTask.execute("");
            btnMeasureStop.setEnabled(true);
            btnMeasureStart.setEnabled(false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the write loop and pauses before release, so the track is not playing when it is
        // released; measureContext is cleared only after the audio is torn down.
        setAudioTrackFlush();
        if(audioTrack != null){
            audioTrack.release();
            audioTrack = null;
        }
        measureContext = null;
        super.onDestroy();
    }

    public void setAudioTrackFlush(){
        // Clearing keepGoing before pausing stops the loop from writing again. pause moves the
        // track out of the playing state, which is the precondition writeAudioSample checks, and
        // flush drops queued audio while the track stays allocated.
        keepGoing = false;

        if(audioTrack != null){
            audioTrack.pause();
            audioTrack.flush();
        }
    }

    private boolean isWritableState() {
        // Short-circuit order matters: readiness is checked first, possibly creating the track, so
        // isPlaying never calls getPlayState on null.
        return isAudioTrackReady() && !isPlaying();
    }

    private boolean isAudioTrackReady() {
        // True when a track already exists; otherwise it tries to build one and reports whether
        // that worked.
        return audioTrack != null || initAudioTrack();
    }

    private boolean isPlaying() {
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    private void writeAudioSample(int frequency) {
        // When the track cannot be created or is still playing, the frequency is dropped without
        // notice and the next task replays the previous sampleFrequency.
        if(isWritableState())
            this.sampleFrequency = frequency;
    }

    private boolean initAudioTrack() {
        try {
            // Buffer size equals the clip WriteSampleTask generates: MEASURE_SAMPLE_RATE ×
            // MEASURE_DURATION samples at 2 bytes each for 16-bit mono.
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    MEASURE_SAMPLE_RATE,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    MEASURE_SAMPLE_RATE * 2 * MEASURE_DURATION,
                    AudioTrack.MODE_STREAM
            );

            // setStereoVolume takes the left gain, then the right gain: LEFT gets (VOL_MUTE,
            // VOL_FULL) and RIGHT the reverse. Any other ear type keeps both channels at the
            // track's default gain.
            if(Configuration.getInstance().currentConfigType == EarType.LEFT){
                audioTrack.setStereoVolume(VOL_MUTE, VOL_FULL);
            } else if(Configuration.getInstance().currentConfigType == EarType.RIGHT){
                audioTrack.setStereoVolume(VOL_FULL, VOL_MUTE);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when construction or setting the gains threw. In the first case audioTrack stays
        // null, so the next readiness check tries again.
        return false;
    }

    /**
     * Generates one clip at sampleFrequency and streams it to the shared track in a loop; each
     * user action that changes or starts the tone creates a new instance.
     */
    private class WriteSampleTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            int numSamples = MEASURE_DURATION * MEASURE_SAMPLE_RATE;
            double[] sample = new double[numSamples];
            byte[] generatedSnd = new byte[2 * numSamples];
            int i = 0;
            for (i = 0; i < numSamples; ++i) { // Fill the sample array
                // Phase advances 2π·f/rate per sample; with f = 1000 and a rate of 8000, each
                // cycle spans 8 samples. Because f and MEASURE_DURATION are integers, the clip
                // holds whole cycles, so repeating it joins without a phase jump.
                sample[i] = Math.sin(2 * Math.PI * i * sampleFrequency / MEASURE_SAMPLE_RATE);
            }

            // convert to 16 bit pcm sound array
            // assumes the sample buffer is normalised.
            int idx = 0;

            for (i = 0; i < numSamples; ++i) {
                // sin stays within [-1, 1], so scaling by Short.MAX_VALUE gives values in [-32767,
                // 32767] with no overflow.
                short val = (short) (sample[i] * Short.MAX_VALUE);

                // 16 bit sample 2 bytes in generatedSnd[]
                // little-endian order: lowest byte first
                generatedSnd[idx++] = (byte) (val & 0x00ff);
                // high byte second
                generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
            }

            // Skips playback entirely when the track is missing or failed to initialize; the task
            // then ends silently.
            if(audioTrack !=null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED){
                try {
                    // Start playback
                    audioTrack.play();
                    // Write the byte array to the track; a newer task takes over, so this one
                    // ends even when keepGoing was set again for it.
                    while (keepGoing && writeSampleTask == this) {
                        // In stream mode this write blocks until the clip is queued, so the two
                        // loop conditions are rechecked about once per clip.
                        audioTrack.write(generatedSnd, 0, generatedSnd.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
