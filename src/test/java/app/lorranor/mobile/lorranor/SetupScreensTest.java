/*
 * Drives the set-up screens through Robolectric by clicking views by id and checking three
 * results: which activity each click starts (read through AppTestSupport.nextScreen), what lands
 * in the SharedPreferences file named by Constants.NAME, and the fields of the Configuration
 * obtained in setUp. The tests also set fields on that Configuration directly before opening a
 * screen. A ShadowAudioTrack listener, registered in setUp and removed in tearDown, keeps the
 * latest PCM buffer and the track that wrote it. From these, writtenPitch estimates the tone's
 * frequency from zero crossings and volume reads each ear's gain by reflection. Because the tone
 * is written asynchronously, tone checks wait through waitFor for a matching buffer instead of
 * reading it at once.
 */
package app.lorranor.mobile.lorranor;

import static app.lorranor.mobile.lorranor.AppTestSupport.freshConfiguration;
import static app.lorranor.mobile.lorranor.AppTestSupport.nextScreen;
import static app.lorranor.mobile.lorranor.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.Constants;
import app.lorranor.mobile.lorranor.common.EarType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The set-up screens and the bottom menu, clicked as a user clicks them. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    private Configuration configuration;
    /**
     * Both fields are volatile because the listener sets them when a screen's tone is written
     * while the test thread polls them in waitFor; they start null, and besides the listener only
     * the track-release test touches one of them, clearing written.
     */
    private volatile byte[] written;
    private volatile AudioTrack writtenTrack;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        // The track is stored before the buffer, so once a waiting check sees a new buffer,
        // writtenTrack already holds the track that wrote it, which volume and getState then read;
        // each write replaces the previous pair, so only the latest buffer is kept.
        writtenTrack = track;
        written = data;
    };

    @Before
    public void setUp() throws Exception {
        configuration = freshConfiguration();
        shadowOf(AppTestSupport.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // addAudioDataListener is static on ShadowAudioTrack, so tearDown removes this instance's
        // listener so that it does not stay registered after this test.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() takes the activity through create, start and resume, so click handlers and
        // initial text are in place when the test reads them.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only if the view had an OnClickListener to call, so the
        // assertion fails on a view whose click is not wired up.
        assertTrue(activity.findViewById(id).performClick());
    }

    private static String shown(Activity activity, int id) {
        // The id must name a TextView or a subclass such as Button; the result is the text as
        // displayed, e.g. "5000 Hz".
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences preferences() {
        // Tests read saved settings from this file with a default of 0 or null, so a key that was
        // never written reads as that default.
        return AppTestSupport.app().getSharedPreferences(Constants.NAME, Context.MODE_PRIVATE);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The tone's pitch from its zero crossings, and each ear's volume, once the task wrote it. */
    private int writtenPitch() throws Exception {
        // written is not cleared here, so a buffer left from an earlier tone in the same test
        // satisfies the wait at once; the track-release test sets written to null before opening a
        // second screen for that reason.
        waitFor(() -> written != null);
        return pitch(written);
    }

    /** Waits until the tone being written has the given pitch. */
    private void waitForPitch(int hz) throws Exception {
        // The comparison is with pitch's rounded result, which is always a multiple of 10, so any
        // other hz never matches; after the seek bar moves to 4387, for example, the test waits
        // for 4300, the value the screen shows.
        waitFor(() -> written != null && pitch(written) == hz);
    }

    /**
     * Treats the buffer as 16-bit little-endian signed samples of one channel at 44100 per second,
     * counts sign changes between neighbouring samples, halves that for cycles, divides by the
     * buffer's duration and rounds to the nearest 10 Hz. Example: 8820 bytes are 4410 samples or
     * 0.1 s; a 1000 Hz tone crosses about 200 times, so 100 cycles / 0.1 s = 1000 Hz, and
     * round(100) * 10 = 1000.
     */
    private static int pitch(byte[] data) {
        int crossings = 0;
        // Starts at the second sample so each sample has a predecessor; the i + 1 bound drops a
        // trailing odd byte.
        for (int i = 2; i + 1 < data.length; i += 2) {
            // The low byte is masked so it stays unsigned, and the high byte keeps its sign,
            // rebuilding the signed sample; a zero sample counts as non-negative.
            short previous = (short) ((data[i - 2] & 0xff) | (data[i - 1] << 8));
            short sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            if ((previous < 0) != (sample < 0)) {
                crossings++;
            }
        }
        return (int) Math.round(crossings / 2.0 / (data.length / 2.0 / 44100) / 10) * 10;
    }

    private float volume(String side) throws Exception {
        // AudioTrack extends android.media.PlayerBase, whose private float field mLeftVolume or
        // mRightVolume is read here from the track that wrote the latest buffer; the field name is
        // built from side, so only "Left" and "Right" find a field.
        Field field = Class.forName("android.media.PlayerBase").getDeclaredField("m" + side + "Volume");
        field.setAccessible(true);
        return field.getFloat(writtenTrack);
    }

    @Test
    public void introNextOpensEarSelectionAndHidesOnceConfigured() throws Exception {
        IntroduceActivity intro = open(IntroduceActivity.class);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_introduce_next).getVisibility());
        click(intro, R.id.btn_introduce_next);
        assertEquals(EarSelectionActivity.class.getName(), nextScreen(intro));
        assertTrue(intro.isFinishing());

        // The flag is set before a second intro is created, because visibility is checked on a
        // newly opened screen; INVISIBLE, not GONE, is expected.
        configuration.setConfiguration(true);
        assertEquals(View.INVISIBLE, open(IntroduceActivity.class).findViewById(R.id.btn_introduce_next).getVisibility());
    }

    @Test
    public void earSelectionStoresEarTypeAndOpensItsGuide() throws Exception {
        EarSelectionActivity selection = open(EarSelectionActivity.class);
        // Cancel returns to the intro without storing an ear type, so the key stays absent and
        // getString gives the null default.
        click(selection, R.id.btn_earselection_cancel);
        assertEquals(IntroduceActivity.class.getName(), nextScreen(selection));
        assertNull(preferences().getString(Constants.EAR_TYPE, null));

        selection = open(EarSelectionActivity.class);
        click(selection, R.id.btn_earselection_both);
        assertEquals(MeasureGuideActivity.class.getName(), nextScreen(selection));
        assertEquals("Both", preferences().getString(Constants.EAR_TYPE, null));

        selection = open(EarSelectionActivity.class);
        click(selection, R.id.btn_earselection_right);
        assertEquals(MeasureGuideRightActivity.class.getName(), nextScreen(selection));
        assertEquals("Right", preferences().getString(Constants.EAR_TYPE, null));
        // The saved string is read back through a newly loaded configuration, so this checks that
        // "Right" maps to EarType.RIGHT, not only that the string was stored.
        freshConfiguration().readPreference();
        assertEquals(EarType.RIGHT, Configuration.getInstance().getEarType());
    }

    @Test
    public void guidesSetTheEarBeingMeasured() throws Exception {
        // Besides the next screen, the only result checked for each guide is which ear
        // currentConfigType names afterwards.
        MeasureGuideActivity left = open(MeasureGuideActivity.class);
        click(left, R.id.btn_measureguide_next);
        assertEquals(MeasureActivity.class.getName(), nextScreen(left));
        assertEquals(EarType.LEFT, configuration.currentConfigType);

        MeasureGuideRightActivity right = open(MeasureGuideRightActivity.class);
        click(right, R.id.btn_measureguide_next);
        assertEquals(MeasureActivity.class.getName(), nextScreen(right));
        assertEquals(EarType.RIGHT, configuration.currentConfigType);
    }

    @Test
    public void measurePlaysTheShownPitchInOneEarAndSavesIt() throws Exception {
        // Setting currentConfigType and leftInfo.lorranorFreq directly replaces going through a
        // guide; the screen opens showing 5000 Hz from them.
        configuration.currentConfigType = EarType.LEFT;
        configuration.leftInfo.lorranorFreq = 5000;
        MeasureActivity measure = open(MeasureActivity.class);
        assertEquals("5000 Hz", shown(measure, R.id.tv_measure_frequency));

        click(measure, R.id.btn_measure_1000);
        assertEquals(1000, writtenPitch());
        // While the left ear is measured, the track's left gain is 0 and its right gain is 1; the
        // octave test shows the mirror case for the right ear.
        assertEquals(0f, volume("Left"), 0f);
        assertEquals(1f, volume("Right"), 0f);
        // Start is disabled while a tone plays; stopping re-enables it and disables stop.
        assertFalse(measure.findViewById(R.id.btn_measure_start).isEnabled());
        // While the tone plays, the seek bar and a preset change it.
        SeekBar playing = measure.findViewById(R.id.seekbar_measure_frequency);
        // The listener is called with fromUser true, as a drag would call it; 4387 is expected to
        // become 4300, dropping the tens and units, and the playing tone follows the new value.
        shadowOf(playing).getOnSeekBarChangeListener().onProgressChanged(playing, 4387, true);
        waitForPitch(4300);
        // A preset pressed while playing changes the tone as well.
        click(measure, R.id.btn_measure_1000);
        waitForPitch(1000);
        click(measure, R.id.btn_measure_stop);
        assertTrue(measure.findViewById(R.id.btn_measure_start).isEnabled());
        assertFalse(measure.findViewById(R.id.btn_measure_stop).isEnabled());

        // From 1000, +100 then +10 gives 1110.
        click(measure, R.id.btn_measure_plus100);
        click(measure, R.id.btn_measure_plus10);
        assertEquals("1110 Hz", shown(measure, R.id.tv_measure_frequency));
        // Cancel leaves without saving, so LEFT_FREQ still reads the default 0.
        click(measure, R.id.btn_measure_cancel);
        assertEquals(EarSelectionActivity.class.getName(), nextScreen(measure));
        assertEquals(0, preferences().getInt(Constants.LEFT_FREQ, 0));

        measure = open(MeasureActivity.class);
        SeekBar seekBar = measure.findViewById(R.id.seekbar_measure_frequency);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4387, true);
        assertEquals("4300 Hz", shown(measure, R.id.tv_measure_frequency));
        click(measure, R.id.btn_measure_stop);
        // OK saves the shown 4300 under LEFT_FREQ and opens the octave screen.
        click(measure, R.id.btn_measure_ok);
        assertEquals(OctaveActivity.class.getName(), nextScreen(measure));
        assertEquals(4300, preferences().getInt(Constants.LEFT_FREQ, 0));
    }

    @Test
    public void measureStepsAndSeekBarClampTo250And14000() throws Exception {
        configuration.currentConfigType = EarType.RIGHT;
        MeasureActivity measure = open(MeasureActivity.class);
        click(measure, R.id.btn_measure_stop);
        // From the 14000 preset, +10 and then +100 both leave 14000.
        click(measure, R.id.btn_measure_14000);
        click(measure, R.id.btn_measure_plus10);
        assertEquals("14000 Hz", shown(measure, R.id.tv_measure_frequency));
        click(measure, R.id.btn_measure_plus100);
        assertEquals("14000 Hz", shown(measure, R.id.tv_measure_frequency));
        // From the 250 preset, +10 gives 260, and -100 would give 160, which is held at 250; -10
        // afterwards also stays at 250.
        click(measure, R.id.btn_measure_250);
        click(measure, R.id.btn_measure_plus10);
        click(measure, R.id.btn_measure_minus100);
        assertEquals("250 Hz", shown(measure, R.id.tv_measure_frequency));
        click(measure, R.id.btn_measure_minus10);
        assertEquals("250 Hz", shown(measure, R.id.tv_measure_frequency));

        click(measure, R.id.btn_measure_1000);
        SeekBar seekBar = measure.findViewById(R.id.seekbar_measure_frequency);
        // A seek-bar value of 120, under the lower bound, is pushed back to 250 on the bar itself
        // as well as in the text.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120, true);
        assertEquals(250, seekBar.getProgress());
        assertEquals("250 Hz", shown(measure, R.id.tv_measure_frequency));
        click(measure, R.id.btn_measure_stop);
        click(measure, R.id.btn_measure_ok);
        assertEquals(250, preferences().getInt(Constants.RIGHT_FREQ, 0));
    }

    @Test
    public void octaveStepsFromTheOriginalWithinRangeAndSaves() throws Exception {
        configuration.currentConfigType = EarType.RIGHT;
        configuration.setRightLorranorFreq(4000);
        OctaveActivity octave = open(OctaveActivity.class);
        assertEquals("4000 Hz", shown(octave, R.id.tv_octave_frequency));
        // Each step is taken from the original 4000, not from the shown value: up once or twice
        // gives 8000, and down then gives 2000, not 4000.
        click(octave, R.id.btn_octave_up);
        click(octave, R.id.btn_octave_up);
        assertEquals("8000 Hz", shown(octave, R.id.tv_octave_frequency));
        // While the right ear is measured, the left gain is 1 and the right gain is 0.
        assertEquals(8000, writtenPitch());
        assertEquals(1f, volume("Left"), 0f);
        assertEquals(0f, volume("Right"), 0f);
        click(octave, R.id.btn_octave_down);
        assertEquals("2000 Hz", shown(octave, R.id.tv_octave_frequency));
        click(octave, R.id.btn_octave_ok);
        assertEquals(FrequencyBoostActivity.class.getName(), nextScreen(octave));
        assertEquals(2000, preferences().getInt(Constants.RIGHT_FREQ, 0));

        // From 8000, up would give 16000, which is refused with a toast and leaves 8000 shown;
        // from 499, down would fall under 250 and is refused the same way.
        configuration.setRightLorranorFreq(8000);
        octave = open(OctaveActivity.class);
        click(octave, R.id.btn_octave_up);
        assertEquals("지원하지 않는 주파수 범위입니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("8000 Hz", shown(octave, R.id.tv_octave_frequency));
        configuration.setRightLorranorFreq(499);
        octave = open(OctaveActivity.class);
        // The toast log is cleared first, so the check sees a toast raised by this click rather
        // than the identical one from the 8000 case.
        ShadowToast.reset();
        click(octave, R.id.btn_octave_down);
        assertEquals("지원하지 않는 주파수 범위입니다.", ShadowToast.getTextOfLatestToast());
        click(octave, R.id.btn_octave_cancel);
        assertEquals(MeasureActivity.class.getName(), nextScreen(octave));
    }

    @Test
    public void toneScreensReleaseTheirTrackWhenClosed() throws Exception {
        configuration.currentConfigType = EarType.LEFT;
        configuration.setLeftLorranorFreq(4000);
        ActivityController<MeasureActivity> measure = Robolectric.buildActivity(MeasureActivity.class).setup();
        click(measure.get(), R.id.btn_measure_start);
        writtenPitch();
        // Pausing, stopping and destroying the screen must release its track; AudioTrack reports
        // STATE_UNINITIALIZED once released.
        measure.pause().stop().destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, writtenTrack.getState());

        // Cleared so that writtenPitch waits for the octave screen's own buffer; otherwise the
        // measure screen's old buffer would pass at once and writtenTrack would still name the
        // released track.
        written = null;
        ActivityController<OctaveActivity> octave = Robolectric.buildActivity(OctaveActivity.class).setup();
        click(octave.get(), R.id.btn_octave_up);
        writtenPitch();
        octave.pause().stop().destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, writtenTrack.getState());
    }

    @Test
    public void boostSavesLevelAndMovesOnByEarType() throws Exception {
        configuration.setEarType(EarType.BOTH);
        configuration.currentConfigType = EarType.LEFT;
        FrequencyBoostActivity boost = open(FrequencyBoostActivity.class);
        // Choosing a level stores its value at once, before OK, and shows that level's text in a
        // dialog; level 2 stores 1.4125 under LEFT_BOOST.
        click(boost, R.id.btn_frequencyboost_level2);
        assertEquals(boost.getString(R.string.boost_level_2), message(latestDialog()));
        assertEquals(1.4125f, preferences().getFloat(Constants.LEFT_BOOST, 0), 0f);
        // With both ears chosen, finishing the left ear leads to the right ear's guide and does
        // not yet mark set-up as done.
        click(boost, R.id.btn_frequencyboost_ok);
        assertEquals(MeasureGuideRightActivity.class.getName(), nextScreen(boost));
        assertFalse(configuration.isConfiguration);

        configuration.currentConfigType = EarType.RIGHT;
        boost = open(FrequencyBoostActivity.class);
        click(boost, R.id.btn_frequencyboost_level3);
        // Level 3 stores 2.8183 for the right ear, and the left ear's 1.4125 is kept.
        assertEquals(2.8183f, preferences().getFloat(Constants.RIGHT_BOOST, 0), 0f);
        assertEquals(1.4125, configuration.getLeftBoostValue(), 1e-6);
        click(boost, R.id.btn_frequencyboost_ok);
        // Finishing the second ear opens the player, stores CONFIGURATION as true and resets the
        // ear being measured to NONE.
        assertEquals(PlayerActivity.class.getName(), nextScreen(boost));
        assertTrue(preferences().getBoolean(Constants.CONFIGURATION, false));
        assertEquals(EarType.NONE, configuration.currentConfigType);

        // With only the left ear chosen, one pass finishes set-up, and the right side ends with
        // the left ear's 6000 Hz and a boost of 1.122 after level 1.
        configuration = freshConfiguration();
        configuration.setEarType(EarType.LEFT);
        configuration.currentConfigType = EarType.LEFT;
        configuration.leftInfo.lorranorFreq = 6000;
        boost = open(FrequencyBoostActivity.class);
        click(boost, R.id.btn_frequencyboost_level1);
        assertEquals(boost.getString(R.string.boost_level_1), message(latestDialog()));
        click(boost, R.id.btn_frequencyboost_ok);
        assertEquals(PlayerActivity.class.getName(), nextScreen(boost));
        assertEquals(6000, configuration.getRightLorranorFreq());
        assertEquals(1.122, configuration.getRightBoostValue(), 1e-6);
        assertTrue(configuration.isConfiguration);

        boost = open(FrequencyBoostActivity.class);
        // Cancel on the boost screen returns to the octave screen.
        click(boost, R.id.btn_frequencyboost_cancel);
        assertEquals(OctaveActivity.class.getName(), nextScreen(boost));
    }

    @Test
    public void bottomMenuHighlightsMovesAndRefusesThePlayerBeforeSetUp() throws Exception {
        IntroduceActivity intro = open(IntroduceActivity.class);
        int on = intro.getColor(R.color.menuTextOn);
        int off = intro.getColor(R.color.menuTextOff);
        // Before set-up, the player menu item shows a dialog instead of starting a screen, and the
        // current screen stays open.
        click(intro, R.id.btn_menu3);
        assertEquals("먼저 주파수선택을 진행하세요.", message(latestDialog()));
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertFalse(intro.isFinishing());

        click(intro, R.id.btn_menu5);
        // Other menu items start their screen and finish the current one.
        assertEquals(ManualActivity.class.getName(), nextScreen(intro));
        assertTrue(intro.isFinishing());
        ManualActivity manual = open(ManualActivity.class);
        // The manual screen colours its own menu item with menuTextOn and the others with
        // menuTextOff.
        assertEquals(on, ((Button) manual.findViewById(R.id.btn_menu5)).getCurrentTextColor());
        assertEquals(off, ((Button) manual.findViewById(R.id.btn_menu1)).getCurrentTextColor());

        int[] menus = {R.id.btn_menu1, R.id.btn_menu2, R.id.btn_menu4};
        Class<?>[] screens = {IntroduceActivity.class, EarSelectionActivity.class, HistoryActivity.class};
        for (int i = 0; i < menus.length; i++) {
            // A new manual screen is opened for each item, because each click finishes the screen
            // it was made on.
            ManualActivity from = open(ManualActivity.class);
            click(from, menus[i]);
            assertEquals(screens[i].getName(), nextScreen(from));
            assertTrue(from.isFinishing());
        }

        // Once set-up is marked done, the same menu item opens the player.
        configuration.setConfiguration(true);
        intro = open(IntroduceActivity.class);
        click(intro, R.id.btn_menu3);
        assertEquals(PlayerActivity.class.getName(), nextScreen(intro));
    }
}
