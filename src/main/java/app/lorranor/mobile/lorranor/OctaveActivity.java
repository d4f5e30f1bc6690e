/*
 * Lets the user hear the saved frequency for the ear being set up, and that frequency shifted by
 * OCTAVE_ONE up or down, then stores the one chosen. onCreate reads the ear's frequency from the
 * Configuration singleton into both sampleFrequency and originalFrequency and builds a single
 * AudioTrack, but no tone plays until a frequency button is pressed. Each frequency button sets
 * sampleFrequency, pauses and flushes the track, and starts a WriteSampleTask that renders that
 * frequency as PCM and writes it to the shared track. OK saves sampleFrequency for the ear and
 * opens FrequencyBoostActivity, while cancel returns to MeasureActivity without saving.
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
import android.widget.TextView;
import android.widget.Toast;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.EarType;

import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_DURATION;
import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_MAX_FREQ;
import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_MIN_FREQ;
import static app.lorranor.mobile.lorranor.common.Constants.MEASURE_SAMPLE_RATE;
import static app.lorranor.mobile.lorranor.common.Constants.OCTAVE_ONE;
import static app.lorranor.mobile.lorranor.common.Constants.VOL_FULL;
import static app.lorranor.mobile.lorranor.common.Constants.VOL_MUTE;

/**
 * Plays a steady tone at the stored lorranor frequency for the ear being set up, and lets the user
 * try it one octave up or down before saving the choice.
 */
public class OctaveActivity extends BottomMenuListenerActivity {

    private final static String TAG = OctaveActivity.class.getSimpleName();
    private AudioTrack audioTrack;

    /**
     * sampleFrequency is the value that plays and that OK saves; originalFrequency keeps the
     * loaded value, so the octave buttons always step from it and not from the tone now playing.
     */
    int sampleFrequency;
    int originalFrequency;

    ImageButton btnNext;
    ImageButton btnCancel;
    ImageButton btnOctaveUp;
    ImageButton btnOctaveOriginal;
    ImageButton btnOctaveDown;

    TextView tvFrequency;

    /**
     * Static handle on the live instance, set in onCreate and cleared in onDestroy so it does not
     * keep a destroyed activity reachable.
     */
    public static Context octaveContext ;

    private WriteSampleTask writeSampleTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_octave);
        octaveContext = this;
        tvFrequency = findViewById(R.id.tv_octave_frequency);
        if (Configuration.getInstance().currentConfigType == EarType.LEFT) {
            sampleFrequency = Configuration.getInstance().getLeftLorranorFreq();
        } else {
            sampleFrequency = Configuration.getInstance().getRightLorranorFreq();
        }
        tvFrequency.setText(sampleFrequency + " Hz");
        originalFrequency = sampleFrequency;
        initAudioTrack();

        btnNext = findViewById(R.id.btn_octave_ok);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause, flush and stop silence the track before the screen changes; release comes
                // at the end of this handler.
                if (audioTrack != null) {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.stop();
                }

                // The value goes into the same ear slot that onCreate read from, so the saved
                // frequency is the one shown in tvFrequency.
                if (Configuration.getInstance().currentConfigType == EarType.LEFT) {
                    Configuration.getInstance().setLeftLorranorFreq(sampleFrequency);
                } else {
                    Configuration.getInstance().setRightLorranorFreq(sampleFrequency);
                }

                startActivity(new Intent(OctaveActivity.this, FrequencyBoostActivity.class));
                overridePendingTransition(0,0);
                finish();
                if (audioTrack != null) {
                    audioTrack.release();
                    // Nulling the field lets the null checks in onDestroy and WriteSampleTask skip
                    // the released track.
                    audioTrack = null;		//free collection
                }
            }
        });

        btnCancel = findViewById(R.id.btn_octave_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAudioTrackFlush();
                startActivity(new Intent(OctaveActivity.this, MeasureActivity.class));
                overridePendingTransition(0,0);
                finish();

                if (audioTrack != null) {
                    audioTrack.release();
                    audioTrack = null;		//free collection
                }
            }

        });

        btnOctaveUp = findViewById(R.id.btn_octave_up);
        btnOctaveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product is truncated to int, and because the base is originalFrequency,
                // pressing up twice still gives originalFrequency * OCTAVE_ONE rather than a
                // second step.
                sampleFrequency = (int)(originalFrequency * OCTAVE_ONE);
                // When out of range, the frequency falls back to the original and a toast shows;
                // the track is not flushed, so whatever is playing keeps playing.
                if (sampleFrequency > MEASURE_MAX_FREQ) {
                    sampleFrequency = originalFrequency;
                    Toast.makeText(getApplicationContext(), "지원하지 않는 주파수 범위입니다.", Toast.LENGTH_SHORT).show();
                } else {
                    // Flushing first drops the previous tone's queued samples, so the new buffer
                    // is not heard after old audio.
                    setAudioTrackFlush();
                    writeSampleTask = new WriteSampleTask();
                    writeSampleTask.execute("");
                    tvFrequency.setText(sampleFrequency + " Hz");
                }
            }

        });

        btnOctaveOriginal = findViewById(R.id.btn_octave_ori);
        btnOctaveOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always replays originalFrequency with no range check, since that value never
                // changes after onCreate.
                sampleFrequency = originalFrequency;
                setAudioTrackFlush();
                writeSampleTask = new WriteSampleTask();
                writeSampleTask.execute("");
                tvFrequency.setText(sampleFrequency + " Hz");
            }

        });

        btnOctaveDown = findViewById(R.id.btn_octave_down);
        btnOctaveDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors octave up, dividing instead and bounded below by MEASURE_MIN_FREQ.
                sampleFrequency = (int)(originalFrequency / OCTAVE_ONE);
                if (sampleFrequency < MEASURE_MIN_FREQ) {
                    sampleFrequency = originalFrequency;
                    Toast.makeText(getApplicationContext(), "지원하지 않는 주파수 범위입니다.", Toast.LENGTH_SHORT).show();
                } else {
                    setAudioTrackFlush();
                    writeSampleTask = new WriteSampleTask();
                    writeSampleTask.execute("");
                    tvFrequency.setText(sampleFrequency + " Hz");
                }
            }

        });
    }

    @Override
    protected void onResume()
    {
        // Set before super.onResume so the value is already in place when the base class's resume
        // runs.
        BottomMenuListenerActivity.currentMenu = R.id.btn_menu2;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Queued samples are dropped before release; the null checks cover a track that failed to
        // build or that OK or cancel already released.
        setAudioTrackFlush();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        octaveContext = null;
        super.onDestroy();
    }

    /**
     * Pauses and empties the queue but leaves the track initialized, so a later write and play can
     * reuse it.
     */
    public void setAudioTrackFlush()
    {
        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.flush();
        }
    }

    /* init audio track */
    private boolean initAudioTrack() {

        try {
            // Mono 16-bit stream at MEASURE_SAMPLE_RATE, matching what WriteSampleTask produces;
            // if the constructor throws, audioTrack stays null and the method returns false.
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    MEASURE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    882000, AudioTrack.MODE_STREAM);
            // The mono track is steered with stereo gains: LEFT sets the first (left) gain to
            // VOL_MUTE and the second to VOL_FULL, RIGHT the reverse, and any other ear type keeps
            // the default gains.
            if (Configuration.getInstance().currentConfigType == EarType.LEFT)
                audioTrack.setStereoVolume(VOL_MUTE, VOL_FULL);
            else if (Configuration.getInstance().currentConfigType == EarType.RIGHT)
                audioTrack.setStereoVolume(VOL_FULL, VOL_MUTE);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs off the UI thread and reads sampleFrequency only when it runs, so it plays the value
     * the click handler set just before execute.
     */
    private class WriteSampleTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // ns is MEASURE_DURATION times MEASURE_SAMPLE_RATE samples, and the byte buffer is
            // twice that, at two bytes per sample.
            int ns = MEASURE_DURATION * MEASURE_SAMPLE_RATE;

            double[] samples = new double[ns];
            byte[] buffer = new byte[ns * 2];

            for (int i = 0; i < ns; i++) {
                // The phase advances by 2*pi*sampleFrequency/MEASURE_SAMPLE_RATE per sample,
                // giving a unit-amplitude sine at sampleFrequency.
                samples[i] = Math.sin(i * 2 * Math.PI * sampleFrequency / MEASURE_SAMPLE_RATE);
            }

            // 16-bit little-endian PCM
            int idx = 0;
            for (int i=0; i<ns; i++) {
                // Scaled to the 16-bit range and stored low byte first: 0.5 gives (short)16383.5 =
                // 16383 = 0x3FFF, stored as 0xFF then 0x3F; -1.0 gives -32767 = 0x8001, stored as
                // 0x01 then 0x80.
                short sample = (short)(samples[i] * Short.MAX_VALUE);
                buffer[idx++] = (byte)(sample & 0x00ff);
                buffer[idx++] = (byte)((sample & 0xff00) >>> 8);
            }

            // A null or uninitialized track is skipped, so a task that finishes after release does
            // nothing; in stream mode write queues the whole buffer and play then starts output.
            if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                try {
                    audioTrack.write(buffer, 0, buffer.length);
                    audioTrack.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
