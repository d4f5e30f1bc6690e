/*
 * Checks the native decoder and band filter by playing test MP3s through PlayerActivity and
 * capturing every byte written to the AudioTrack. A static ShadowAudioTrack listener collects the
 * bytes, and play() splits them into left and right 16-bit samples. A Goertzel filter then
 * measures the level of a single frequency over the middle second, against the files' tone
 * amplitude. The last test calls openMediaFile and readBuffer directly to check the codes returned
 * on failure and at the end of the stream.
 */
package app.lorranor.mobile.lorranor;

import static app.lorranor.mobile.lorranor.AppTestSupport.freshConfiguration;
import static app.lorranor.mobile.lorranor.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.Constants;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The native decoder and filter, heard through the player's AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFilterTest {

    /** Each test tone's amplitude in the files: -20 dB of full scale. */
    private static final double TONE = 3277;

    private Configuration configuration;
    /**
     * Written by the listener on the audio thread and read by the test thread, so writes hold its
     * lock.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() throws Exception {
        configuration = freshConfiguration();
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        // The listener is registered statically, so it must be removed or later tests would keep
        // feeding this buffer.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Plays the file once through the player as the playlist hands it over; returns L and R. */
    private short[][] play(String name) throws Exception {
        // The repeat button turns repeat off, so playback ends after one pass and the play button
        // reappears. Handing back RESULT_OK with the static selectedFileList set is what starts
        // playback.
        PlayerActivity player = AppTestSupport.openPlayer();
        player.findViewById(R.id.btn_player_repeat).performClick();
        List<PlayListActivity.FileItem> list = new ArrayList<>();
        list.add(AppTestSupport.mp3(name, "3060"));
        PlayListActivity.selectedFileList = list;
        player.findViewById(R.id.btn_player_openplaylist).performClick();
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> played.size() > 0 && player.findViewById(R.id.btn_player_play).getVisibility() == View.VISIBLE);

        ByteBuffer bytes = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Each frame is 4 bytes, a left sample then a right sample. Two seconds give 352800 bytes,
        // or 88200 frames per channel.
        short[][] channels = new short[2][bytes.remaining() / 4];
        for (int i = 0; i < channels[0].length; i++) {
            channels[0][i] = bytes.getShort();
            channels[1][i] = bytes.getShort();
        }
        return channels;
    }

    /** Amplitude of one frequency over the middle second (Goertzel). */
    static double amplitude(short[] samples, double frequency) {
        // Uses samples 44100 to 88199, the second second at 44.1 kHz. The input must therefore
        // hold at least 88200 samples.
        int from = 44100, count = 44100;
        // For 1000 Hz the coefficient is 2·cos(2π·1000/44100) ≈ 1.9797. A 44100-sample window
        // holds exactly 1000 cycles of the tone, so it sits on a bin.
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / 44100), s1 = 0, s2 = 0;
        for (int i = from; i < from + count; i++) {
            double s = samples[i] + coefficient * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        // Scaling by 2/count turns the Goertzel magnitude into the peak amplitude of a sine,
        // comparable with TONE.
        return 2 * Math.sqrt(s1 * s1 + s2 * s2 - coefficient * s1 * s2) / count;
    }

    @Test
    public void defaultBandRemoves3000AndKeeps1000() throws Exception {
        short[][] out = play("mix.mp3");
        assertEquals(2 * 44100, out[0].length);
        for (short[] channel : out) {
            assertEquals(TONE, amplitude(channel, 1000), TONE * 0.1);
            // Three percent of the amplitude is about 30 dB below the tone.
            assertTrue(amplitude(channel, 3000) < TONE * 0.03);
        }
    }

    @Test
    public void eachEarGetsItsOwnBandAndBoost() throws Exception {
        // With the right band set to 1000 Hz, the right channel loses 1000 Hz and keeps 3000 Hz.
        configuration.leftInfo.lorranorFreq = 1768;    // both tones fall in its boost bands
        configuration.leftInfo.boostValue = Constants.BOOST_LEVEL_3;
        configuration.rightInfo.lorranorFreq = 1000;
        short[][] out = play("mix.mp3");
        assertEquals(TONE * Constants.BOOST_LEVEL_3, amplitude(out[0], 1000), TONE * 0.3);
        assertEquals(TONE * Constants.BOOST_LEVEL_3, amplitude(out[0], 3000), TONE * 0.3);
        assertTrue(amplitude(out[1], 1000) < TONE * 0.03);
        assertEquals(TONE, amplitude(out[1], 3000), TONE * 0.1);
    }

    @Test
    public void monoFileFillsBothChannels() throws Exception {
        short[][] out = play("mono.mp3");
        assertArrayEquals(out[0], out[1]);
        assertEquals(TONE, amplitude(out[0], 1000), TONE * 0.1);
    }

    @Test
    public void fileThatIsNotMp3FailsAndTheEndGivesMinusOne() throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        File text = File.createTempFile("not", ".mp3");
        // 8000 bytes of text under an .mp3 name.
        Files.write(text.toPath(), "not an mp3 file\n".repeat(500).getBytes());
        assertNotEquals(Constants.PLAYER_FILEOPEN_SUCCEED, player.openMediaFile(text.getPath()));
        // After a failed open, the first read already returns the end code.
        assertEquals(Constants.PLAYER_DECODING_FINISH, PlayerActivity.readBuffer(ByteBuffer.allocateDirect(4096)));

        assertEquals(Constants.PLAYER_FILEOPEN_SUCCEED, player.openMediaFile(AppTestSupport.mp3("mono.mp3", "3060").filePath));
        ByteBuffer buffer = ByteBuffer.allocateDirect(44100 * 4);
        int frames = 0;
        // Each read returns between 1 and 44100 frames, the number that fits a 176400-byte buffer.
        // Reading stops at the end code.
        for (int n; (n = PlayerActivity.readBuffer(buffer)) != Constants.PLAYER_DECODING_FINISH; ) {
            assertTrue(n > 0 && n <= 44100);
            frames += n;
        }
        // 3.06 s is about 134946 frames; the tolerance is ±1323 frames (30 ms).
        assertEquals(3.06 * 44100, frames, 0.03 * 44100);
        assertEquals(Constants.PLAYER_DECODING_FINISH, PlayerActivity.readBuffer(buffer));
    }
}
