/*
 * Lets the user pick one of three boost levels for the ear being configured and then moves the
 * configuration flow on. Each level button writes its constant into the left value when
 * Configuration's currentConfigType is LEFT and into the right value otherwise, then shows a
 * one-button confirmation. The next button picks the following screen from the stored ear type and
 * finishes this one; cancel goes back to OctaveActivity.
 */
package app.lorranor.mobile.lorranor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.DialogHelper;
import app.lorranor.mobile.lorranor.common.EarType;

import static app.lorranor.mobile.lorranor.common.Constants.BOOST_LEVEL_1;
import static app.lorranor.mobile.lorranor.common.Constants.BOOST_LEVEL_2;
import static app.lorranor.mobile.lorranor.common.Constants.BOOST_LEVEL_3;

public class FrequencyBoostActivity extends BottomMenuListenerActivity {

    ImageButton btnBoostLevel1;
    ImageButton btnBoostLevel2;
    ImageButton btnBoostLevel3;
    ImageButton btnNext;
    ImageButton btnCancel;

    private static final String TAG = FrequencyBoostActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequencyboost);

        btnNext = findViewById(R.id.btn_frequencyboost_ok);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The following screen is started first and this one is finished after it, with
                // the transition animation suppressed.
                conditionalMoveActivity();
                overridePendingTransition(0, 0);
                finish();
            }

        });

        btnCancel = findViewById(R.id.btn_frequencyboost_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns to OctaveActivity without undoing a boost value already chosen on
                // this screen.
                startActivity(new Intent(FrequencyBoostActivity.this, OctaveActivity.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });

        btnBoostLevel1 = findViewById(R.id.btn_frequencyboost_level1);
        btnBoostLevel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type other than LEFT, including NONE and RIGHT, writes the right-ear value;
                // the value is stored before the dialog is built, whatever the user then does with
                // it.
                if (Configuration.getInstance().currentConfigType == EarType.LEFT) {
                    Configuration.getInstance().setLeftBoostValue(BOOST_LEVEL_1);
                } else {
                    Configuration.getInstance().setRightBoostValue(BOOST_LEVEL_1);
                }
                DialogHelper.makeOneBtnDialog(FrequencyBoostActivity.this,
                        getString(R.string.ok),
                        getString(R.string.boost_level_1));
            }
        });

        btnBoostLevel2 = findViewById(R.id.btn_frequencyboost_level2);
        btnBoostLevel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Configuration.getInstance().currentConfigType == EarType.LEFT) {
                    Configuration.getInstance().setLeftBoostValue(BOOST_LEVEL_2);
                } else {
                    Configuration.getInstance().setRightBoostValue(BOOST_LEVEL_2);
                }
                DialogHelper.makeOneBtnDialog(FrequencyBoostActivity.this,
                        getString(R.string.ok),
                        getString(R.string.boost_level_2));
            }
        });

        btnBoostLevel3 = findViewById(R.id.btn_frequencyboost_level3);
        btnBoostLevel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Configuration.getInstance().currentConfigType == EarType.LEFT) {
                    Configuration.getInstance().setLeftBoostValue(BOOST_LEVEL_3);
                } else {
                    Configuration.getInstance().setRightBoostValue(BOOST_LEVEL_3);
                }
                DialogHelper.makeOneBtnDialog(FrequencyBoostActivity.this,
                        getString(R.string.ok),
                        getString(R.string.boost_level_3));
            }
        });

    }

    @Override
    protected void onResume() {
        // Marks the second menu button as current before the base onResume repaints the menu, so
        // this step is shown under frequency selection.
        currentMenu = R.id.btn_menu2;
        super.onResume();
    }

    /**
     * For BOTH, a pass with currentConfigType LEFT means the left ear is finished, so the flow
     * moves on to the right-ear guide. With any other value both ears are done, so the type is
     * reset to NONE, configuration is marked complete and the player opens. For a single ear,
     * copyInformation runs before the same reset, completion flag and player start.
     */
    private void conditionalMoveActivity() {
        switch (Configuration.getInstance().getEarType()) {
            case BOTH:
                if (Configuration.getInstance().currentConfigType == EarType.LEFT) {
                    startActivity(new Intent(FrequencyBoostActivity.this, MeasureGuideRightActivity.class));
                } else {
                    Configuration.getInstance().currentConfigType = EarType.NONE;
                    Configuration.getInstance().setConfiguration(true);
                    startActivity(new Intent(FrequencyBoostActivity.this, PlayerActivity.class));
                }
                break;
            case LEFT:
            case RIGHT:
                Configuration.getInstance().copyInformation();
                Configuration.getInstance().currentConfigType = EarType.NONE;
                Configuration.getInstance().setConfiguration(true);
                startActivity(new Intent(FrequencyBoostActivity.this, PlayerActivity.class));
                break;
        }
    }

}
