/*
 * Exercises the player, playlist and history screens through clicks, dialogs and phone-call state.
 * setUp resets the settings (left band 4000 Hz), registers a fake MediaStore holding two MP3 rows,
 * adds a speaker listener and opens the player with working surfaces. The speaker counts written
 * frames and sleeps a quarter of each written second, so playback runs at about four times real
 * speed and tests can wait on framesPlayed. Playlist picks travel through the static
 * PlayListActivity.selectedFileList and results handed back by hand. tearDown stops playback that
 * is still running.
 */
package app.lorranor.mobile.lorranor;

import static app.lorranor.mobile.lorranor.AppTestSupport.freshConfiguration;
import static app.lorranor.mobile.lorranor.AppTestSupport.mp3;
import static app.lorranor.mobile.lorranor.AppTestSupport.nextScreen;
import static app.lorranor.mobile.lorranor.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.DBHelper;
import app.lorranor.mobile.lorranor.common.SupportUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

/** The player, the playlist and the history, used as a user uses them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Incremented on the audio thread and read by the test thread.
     */
    private final AtomicInteger framesPlayed = new AtomicInteger();
    /** The phone's speaker: a quarter of a second for each second of audio written. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        framesPlayed.addAndGet(data.length / 4);
        try {
            // One second of audio (176400 bytes) sleeps 250 ms. The integer division truncates, so
            // writes of 705 bytes or fewer do not sleep.
            Thread.sleep(data.length * 250L / (44100 * 4));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    };
    private MediaStoreProvider mediaStore;
    private PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        Configuration configuration = freshConfiguration();
        configuration.setConfiguration(true);
        configuration.setLeftLorranorFreq(4000);
        shadowOf(AppTestSupport.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The provider only returns rows whose type equals the selection argument, so the mp3
        // extension must map to audio/mpeg, the type the rows carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A 90000 ms duration is what the player later shows as "01:30".
        mediaStore.rows.add(new String[]{mp3("mix.mp3", "90000").filePath, "audio/mpeg"});
        mediaStore.rows.add(new String[]{mp3("mono.mp3", "90000").filePath, "audio/mpeg"});
        ShadowAudioTrack.addAudioDataListener(speaker);
        player = AppTestSupport.openPlayer();
    }

    @After
    public void tearDown() {
        // A visible pause button means playback is still running. Back followed by the confirm
        // dialog stops it.
        if (player.findViewById(R.id.btn_player_pause).getVisibility() == View.VISIBLE) {
            player.onBackPressed();
            clickYes("앱을 종료하시겠습니까?");
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private String shown(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void clickYes(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the caller continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the playlist from the player, taps the given rows, presses OK and hands the result back. */
    private PlayListActivity pick(int... rows) {
        player.findViewById(R.id.btn_player_openplaylist).performClick();
        ActivityController<PlayListActivity> controller = Robolectric.buildActivity(PlayListActivity.class,
                shadowOf(player).peekNextStartedActivity()).setup();
        PlayListActivity playList = controller.get();
        if (!playList.isFinishing()) {
            ListView list = playList.findViewById(R.id.listview_playlist);
            shadowOf(list).populateItems();
            for (int row : rows) {
                shadowOf(list).performItemClick(row);
            }
            playList.findViewById(R.id.btn_playlist_ok).performClick();
        }
        // Consumes the intent that was only peeked above, so a later nextScreen does not see it.
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), shadowOf(playList).getResultCode(), null);
        return playList;
    }

    @Test
    public void playsTheTickedFilesInOrderAndAddsTheirMinutesToToday() throws Exception {
        assertEquals("[LEFT] 4000Hz", shown(R.id.tv_player_leftinfo));
        assertEquals("[RIGHT] 3000Hz", shown(R.id.tv_player_rightinfo));
        player.findViewById(R.id.btn_player_repeat).performClick();
        // Rows 1 (mono) and 0 (mix) are ticked in that order, yet mix.mp3 plays first. By the time
        // the name turns to mono.mp3, at least 3 s of frames are already played, so playback
        // follows list order, not tap order.
        pick(1, 0);
        assertEquals(2, PlayListActivity.selectedFileList.size());
        waitFor(() -> shown(R.id.tv_player_name).equals("mono.mp3"));
        assertTrue(framesPlayed.get() >= 3 * 44100);
        waitFor(() -> player.findViewById(R.id.btn_player_play).getVisibility() == View.VISIBLE);
        assertEquals("00:03", shown(R.id.tv_player_currentduration));
        assertEquals("01:30", shown(R.id.tv_player_duration));
        assertTrue(framesPlayed.get() >= 6 * 44100);

        String today = new DBHelper(player, "history.db", null, 1).selectHistory(SupportUtils.getTodayString());
        // Fields are the date, left frequency, left boost, right frequency, right boost and
        // minutes.
        assertEquals(SupportUtils.getTodayString() + " , 4000 , 1 , 3000 , 1 , 4\n", today);
        // The visualizer drew rectangles on the Surface that openPlayer gave the left holder.
        assertTrue(shadowOf(player.surfaceHolderLeft.getSurface().lockCanvas(null)).getRectPaintHistoryCount() > 0);

        // A list picked after the last one ended plays too.
        pick(0);
        // A list picked after the last one ended also plays.
        waitFor(() -> shown(R.id.tv_player_name).equals("mix.mp3"));
    }

    @Test
    public void aListWhoseFilesWillNotOpenStopsInsteadOfRepeating() throws Exception {
        player.findViewById(R.id.btn_player_openplaylist).performClick();
        PlayListActivity.selectedFileList = new ArrayList<>(Arrays.asList(mp3("gone.mp3", "90000"), mp3("lost.mp3", "90000")));
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_player_play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.btn_player_pause).getVisibility());
        // The listed files do not open, so playback stops with no name shown instead of cycling
        // through the list.
        assertEquals("", shown(R.id.tv_player_name));
    }

    /**
     * Tapping a row ticks it and greys its background; tapping again unticks it. OK with nothing
     * ticked cancels, as does the cancel button. A MediaStore with no rows makes the playlist
     * finish at once and leaves selectedFileList null.
     */
    @Test
    public void playlistTogglesRowsAndCancelsWithoutTicks() throws Exception {
        player.findViewById(R.id.btn_player_openplaylist).performClick();
        PlayListActivity playList = Robolectric.buildActivity(PlayListActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        ListView list = playList.findViewById(R.id.listview_playlist);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Rebuilds the row views so the ticked state shows in the child.
        shadowOf(list).populateItems();
        TextView row = list.getChildAt(0).findViewById(R.id.listView_checkBox);
        assertEquals(Color.argb(100, 200, 200, 200), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals("mix.mp3", row.getText().toString());
        shadowOf(list).performItemClick(0);
        playList.findViewById(R.id.btn_playlist_ok).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(playList).getResultCode());
        assertTrue(playList.isFinishing());

        PlayListActivity cancelled = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        ListView cancelledList = cancelled.findViewById(R.id.listview_playlist);
        shadowOf(cancelledList).populateItems();
        shadowOf(cancelledList).performItemClick(1);
        cancelled.findViewById(R.id.btn_playlist_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        mediaStore.rows.clear();
        assertTrue(pick().isFinishing());
        assertNull(PlayListActivity.selectedFileList);
    }

    @Test
    public void pauseNextPreviousCallsAndRepeatSteerPlayback() throws Exception {
        pick(0, 1);
        waitFor(() -> framesPlayed.get() > 0);
        player.findViewById(R.id.btn_player_pause).performClick();
        // One write can sleep up to about 250 ms, so the count is taken only after it ends.
        Thread.sleep(300);    // a write already under way ends first
        int held = framesPlayed.get();
        Thread.sleep(400);
        assertEquals(held, framesPlayed.get());

        // From mix.mp3, the first file, previous wraps to mono.mp3, the last one, and resumes
        // playback.
        player.findViewById(R.id.btn_player_prev).performClick();
        waitFor(() -> shown(R.id.tv_player_name).equals("mono.mp3") && framesPlayed.get() > held);
        TelephonyManager telephony = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call halts writes; going back to idle resumes them.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Thread.sleep(300);
        int ringing = framesPlayed.get();
        Thread.sleep(400);
        assertEquals(ringing, framesPlayed.get());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> framesPlayed.get() > ringing);

        // From the last file, next wraps to the first.
        player.findViewById(R.id.btn_player_next).performClick();
        waitFor(() -> shown(R.id.tv_player_name).equals("mix.mp3"));
        // Repeat is on from the start: after the last file the list plays again.
        waitFor(() -> shown(R.id.tv_player_name).equals("mono.mp3"));
        waitFor(() -> shown(R.id.tv_player_name).equals("mix.mp3"));
    }

    @Test
    public void backAndRemeasureStopAndResetThePlayer() throws Exception {
        pick(0);
        waitFor(() -> framesPlayed.get() > 0);
        // The remeasure menu, once confirmed, opens ear selection, clears the playlist and blanks
        // the file name.
        player.menuOnClick(player.findViewById(R.id.btn_menu2));
        clickYes("주파수선택을 다시 하시겠습니까?");
        assertEquals(EarSelectionActivity.class.getName(), nextScreen(player));
        assertNull(PlayListActivity.selectedFileList);
        assertEquals("", shown(R.id.tv_player_name));

        IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        intro.findViewById(R.id.btn_menu2).performClick();
        clickYes("주파수선택을 다시 하시겠습니까?");
        assertEquals(EarSelectionActivity.class.getName(), nextScreen(player));
        assertTrue(intro.isFinishing());

        // Even with playerStatus cleared, the history screen's remeasure still opens ear
        // selection.
        Configuration.getInstance().playerStatus = null;
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.btn_menu2).performClick();
        clickYes("주파수선택을 다시 하시겠습니까?");
        assertEquals(EarSelectionActivity.class.getName(), nextScreen(history));

        player.onBackPressed();
        clickYes("앱을 종료하시겠습니까?");
        assertTrue(player.isFinishing());
    }

    /**
     * Rows are seeded for about 80 days ago, 20 days ago and today (twice). History shows 4
     * children: today's entry at index 0 and the recent one at index 2. The old row is not shown
     * and is deleted from the database.
     */
    @Test
    public void historyShowsTheLastMonthNewestFirstAndDeletesOlderRows() throws Exception {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals(View.VISIBLE, history.findViewById(R.id.tv_history_empty).getVisibility());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        String today = format.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, -20);
        String recent = format.format(day.getTime());
        day.add(Calendar.MONTH, -2);
        String old = format.format(day.getTime());
        DBHelper db = new DBHelper(history, "history.db", null, 1);
        db.updatePlayTime(old, 9, 1000, 1, 1000, 1);
        db.updatePlayTime(recent, 5, 2000, 2, 2500, 2);
        db.updatePlayTime(today, 3, 4000, 1, 3000, 3);
        // A second update for the same date adds to it: 3 + 2 minutes show as 5.
        db.updatePlayTime(today, 2, 4000, 1, 3000, 3);

        ActivityController<HistoryActivity> shown = Robolectric.buildActivity(HistoryActivity.class).setup();
        history = shown.get();
        assertEquals(View.GONE, history.findViewById(R.id.tv_history_empty).getVisibility());
        android.widget.LinearLayout content = history.findViewById(R.id.ll_history_content);
        assertEquals(4, content.getChildCount());
        // Pausing and resuming does not add the rows a second time.
        shown.pause().resume();
        assertEquals(4, content.getChildCount());
        String first = ((TextView) content.getChildAt(0)).getText().toString();
        assertTrue(first, first.startsWith("\t" + today) && first.contains("(좌) 주파수:  4000 Hz, 증폭:  1")
                && first.contains("(우) 주파수:  3000 Hz, 증폭:  3") && first.endsWith("재생시간:  5분"));
        assertTrue(((TextView) content.getChildAt(2)).getText().toString().startsWith("\t" + recent));
        assertEquals("", db.selectHistory(old));
    }
}
