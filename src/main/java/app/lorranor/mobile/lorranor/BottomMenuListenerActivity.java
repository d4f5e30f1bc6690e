/*
 * Base activity for the screens that share a five-button bottom menu: it sends each button press
 * to its screen and highlights the button of the current screen. A subclass wires menuOnClick to
 * the buttons and sets a layout that holds all five as Button views. It may set the shared static
 * currentMenu before calling super.onResume, which then repaints the menu through changeStateMenu.
 * moveActivity stops the audio of the measuring and octave screens before leaving them, refuses
 * the player screen until configuration is done, and finishes the current screen unless it is the
 * player.
 */
package app.lorranor.mobile.lorranor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.DialogHelper;

public class BottomMenuListenerActivity extends Activity {

    /**
     * One static value shared by every subclass; EarSelectionActivity, FrequencyBoostActivity and
     * HistoryActivity assign their own button id here in onResume before calling super, so the
     * right button is lit.
     */
    public static int currentMenu;

    private static final String TAG = BottomMenuListenerActivity.class.getSimpleName();

    /**
     * Any new subclass instance resets the shared value to the first button, so a subclass whose
     * button is another must assign currentMenu again before super.onResume.
     */
    public BottomMenuListenerActivity() {
        currentMenu = R.id.btn_menu1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after the subclass has had its chance to set currentMenu; an id that matches none
        // of the five buttons leaves the menu colors unchanged.
        changeStateMenu(currentMenu);
    }

    /**
     * Each case does nothing when this screen is already the target. Otherwise it flushes the
     * audio track of a measuring or octave screen through that class's static context and starts
     * the target with no transition animation. It then finishes this screen, except that a
     * PlayerActivity is not finished and so stays in the back stack under the new screen.
     */
    public void moveActivity(View v) {
        switch (v.getId()) {
            case R.id.btn_menu1:
                if (this instanceof IntroduceActivity)
                    break;

                if (this instanceof MeasureActivity) {
                    ((MeasureActivity) MeasureActivity.measureContext).setAudioTrackFlush();
                } else if (this instanceof OctaveActivity){
                    ((OctaveActivity) OctaveActivity.octaveContext).setAudioTrackFlush();
                }

                startActivity(new Intent(BottomMenuListenerActivity.this, IntroduceActivity.class));
                super.overridePendingTransition(0, 0);

                if (!(this instanceof PlayerActivity)) {
                    finish();
                }

                break;
            case R.id.btn_menu2:
                if (this instanceof EarSelectionActivity)
                    break;

                if (this instanceof MeasureActivity) {
                    ((MeasureActivity) MeasureActivity.measureContext).setAudioTrackFlush();
                } else if (this instanceof OctaveActivity){
                    ((OctaveActivity) OctaveActivity.octaveContext).setAudioTrackFlush();
                }

                startActivity(new Intent(BottomMenuListenerActivity.this, EarSelectionActivity.class));
                super.overridePendingTransition(0, 0);

                if (!(this instanceof PlayerActivity)) {
                    finish();
                }

                break;
            case R.id.btn_menu3:
                if (this instanceof PlayerActivity)
                    break;

                if (this instanceof MeasureActivity) {
                    ((MeasureActivity) MeasureActivity.measureContext).setAudioTrackFlush();
                } else if (this instanceof OctaveActivity){
                    ((OctaveActivity) OctaveActivity.octaveContext).setAudioTrackFlush();
                }

                // The player screen opens only once configuration is done; until then a one-button
                // notice asks the user to do frequency selection first, and its OK handler does
                // nothing, while the audio flush above has already happened.
                final Configuration conf = Configuration.getInstance();
                if( !conf.isConfiguration ) {
                    DialogHelper.showDialogOnlyPositive(BottomMenuListenerActivity.this,
                            "먼저 주파수선택을 진행하세요.",
                            "확인",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }
                    );
                } else {
                    final Intent playerIntent = new Intent(BottomMenuListenerActivity.this, PlayerActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing PlayerActivity in the task back
                    // to the front and closes the screens above it, instead of stacking a second
                    // player.
                    playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(playerIntent);
                    super.overridePendingTransition(0, 0);

                    finish();
                }

                break;
            case R.id.btn_menu4:
                if (this instanceof HistoryActivity)
                    break;

                if (this instanceof MeasureActivity) {
                    ((MeasureActivity) MeasureActivity.measureContext).setAudioTrackFlush();
                } else if (this instanceof OctaveActivity){
                    ((OctaveActivity) OctaveActivity.octaveContext).setAudioTrackFlush();
                }

                startActivity(new Intent(BottomMenuListenerActivity.this, HistoryActivity.class));
                super.overridePendingTransition(0, 0);

                if (!(this instanceof PlayerActivity)) {
                    finish();
                }

                break;
            case R.id.btn_menu5:
                if (this instanceof ManualActivity)
                    break;

                if (this instanceof MeasureActivity) {
                    ((MeasureActivity) MeasureActivity.measureContext).setAudioTrackFlush();
                } else if (this instanceof OctaveActivity){
                    ((OctaveActivity) OctaveActivity.octaveContext).setAudioTrackFlush();
                }

                startActivity(new Intent(BottomMenuListenerActivity.this, ManualActivity.class));
                super.overridePendingTransition(0, 0);

                if (!(this instanceof PlayerActivity)) {
                    finish();
                }

                break;
        }
    }

    /**
     * Lights the button with the given id and dims the other four; each lookup must find a Button
     * in the current layout, since a missing view or another view type makes the cast or the color
     * call fail.
     */
    public void changeStateMenu(int id) {
        switch (id) {
            case R.id.btn_menu1:
                changeButtonStateOn(findViewById(R.id.btn_menu1));
                changeButtonStateOff(findViewById(R.id.btn_menu2));
                changeButtonStateOff(findViewById(R.id.btn_menu3));
                changeButtonStateOff(findViewById(R.id.btn_menu4));
                changeButtonStateOff(findViewById(R.id.btn_menu5));
                break;
            case R.id.btn_menu2:
                changeButtonStateOn(findViewById(R.id.btn_menu2));
                changeButtonStateOff(findViewById(R.id.btn_menu1));
                changeButtonStateOff(findViewById(R.id.btn_menu3));
                changeButtonStateOff(findViewById(R.id.btn_menu4));
                changeButtonStateOff(findViewById(R.id.btn_menu5));
                break;
            case R.id.btn_menu3:
                changeButtonStateOn(findViewById(R.id.btn_menu3));
                changeButtonStateOff(findViewById(R.id.btn_menu1));
                changeButtonStateOff(findViewById(R.id.btn_menu2));
                changeButtonStateOff(findViewById(R.id.btn_menu4));
                changeButtonStateOff(findViewById(R.id.btn_menu5));
                break;
            case R.id.btn_menu4:
                changeButtonStateOn(findViewById(R.id.btn_menu4));
                changeButtonStateOff(findViewById(R.id.btn_menu1));
                changeButtonStateOff(findViewById(R.id.btn_menu2));
                changeButtonStateOff(findViewById(R.id.btn_menu3));
                changeButtonStateOff(findViewById(R.id.btn_menu5));
                break;
            case R.id.btn_menu5:
                changeButtonStateOn(findViewById(R.id.btn_menu5));
                changeButtonStateOff(findViewById(R.id.btn_menu1));
                changeButtonStateOff(findViewById(R.id.btn_menu2));
                changeButtonStateOff(findViewById(R.id.btn_menu3));
                changeButtonStateOff(findViewById(R.id.btn_menu4));
                break;
        }
    }

    /**
     * currentMenu is updated only after moveActivity returns, and it is set even when the press
     * caused no navigation, such as a press on the current screen's own button or on the refused
     * player button.
     */
    public void menuOnClick(View v) {
        moveActivity(v);
        currentMenu = v.getId();
    }

    /**
     * The text color needs the Button cast, while the background is set on the plain view; both
     * colors are read from resources on each call.
     */
    private void changeButtonStateOn(View view) {
        Button btn = (Button) view;
        btn.setTextColor(getResources().getColor(R.color.menuTextOn));
        view.setBackgroundColor(getResources().getColor(R.color.menuBackgroundOn));
    }

    private void changeButtonStateOff(View view) {
        Button btn = (Button) view;
        btn.setTextColor(getResources().getColor(R.color.menuTextOff));
        view.setBackgroundColor(getResources().getColor(R.color.menuBackgroundOff));
    }

}
