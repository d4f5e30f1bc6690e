package app.lorranor.mobile.lorranor.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import static app.lorranor.mobile.lorranor.common.Constants.GENERAL_MP3_FREQ;
import static app.lorranor.mobile.lorranor.common.Constants.VOL_FULL;
import static app.lorranor.mobile.lorranor.common.Constants.VOL_MUTE;

public class AudioTrackHelper {
    private static AudioTrack audioTrack = null;

    public static String stateToString[] = { "STATE_UNINITIALIZED", "STATE_INITIALIZED", "STATE_NO_STATIC_DATA" };
    public static String playStateToString[] = { "NONE", "PLAYSTATE_STOPPED", "PLAYSTATE_PAUSED", "PLAYSTATE_PLAYING" };

    /**
     * Returns the one shared track, created on first call. Every call pauses it, flushes queued
     * data (a flush is ignored while playing) and stops it, so callers must start playback again.
     */
    public static AudioTrack getAudioTrack() {
        if(audioTrack == null){
            // Buffer is GENERAL_MP3_FREQ * 10 = 441000 bytes, which holds 5 seconds of 16-bit mono
            // audio at 44100 Hz.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, GENERAL_MP3_FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, GENERAL_MP3_FREQ * 10, AudioTrack.MODE_STREAM);
        }
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.stop();
        return audioTrack;
    }

    /**
     * Call getAudioTrack first, since the track is created only there. BOTH and NONE leave the
     * channel volumes unchanged.
     */
    public static void initEarVolume() {
        if(Configuration.getInstance().currentConfigType == EarType.LEFT) {
            audioTrack.setStereoVolume(VOL_MUTE, VOL_FULL);
        }else if(Configuration.getInstance().currentConfigType == EarType.RIGHT){
            audioTrack.setStereoVolume(VOL_FULL, VOL_MUTE);
        }
    }
}
