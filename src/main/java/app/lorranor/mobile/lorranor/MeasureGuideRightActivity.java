/*
 * Shows the right-ear measurement guide. Its button marks the right ear as current in the shared
 * Configuration before opening MeasureActivity, which then loads and saves the right-ear frequency
 * and picks its channel gains from that type. The guide finishes itself without a transition
 * animation.
 */
package app.lorranor.mobile.lorranor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.EarType;

public class MeasureGuideRightActivity extends BottomMenuListenerActivity {
    private static final String TAG = MeasureGuideRightActivity.class.getSimpleName();
    private ImageButton btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measureguide_right);

        btnNext = findViewById(R.id.btn_measureguide_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must precede startActivity, because MeasureActivity's onCreate reads it to load
                // the right-ear frequency.
                Configuration.getInstance().currentConfigType = EarType.RIGHT;
                Intent intent = new Intent(MeasureGuideRightActivity.this, MeasureActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Same bottom-menu id as the measurement screens, assigned before super.onResume runs.
        currentMenu = R.id.btn_menu2;
        super.onResume();
    }
}
