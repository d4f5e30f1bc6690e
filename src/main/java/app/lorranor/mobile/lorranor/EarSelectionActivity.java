/*
 * Lets the user choose which ear to configure, stores that choice in the shared Configuration
 * singleton and then replaces this screen with the matching measurement guide. Each choice
 * finishes this screen so Back does not return to it, and cancel goes back to IntroduceActivity
 * without storing anything. The stored ear type is what FrequencyBoostActivity later switches on
 * to decide where the configuration flow ends.
 */
package app.lorranor.mobile.lorranor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.EarType;

public class EarSelectionActivity extends BottomMenuListenerActivity {

    private ImageButton btnBoth;
    private ImageButton btnLeft;
    private ImageButton btnRight;
    private ImageButton btnCancel;

    private static final String TAG = EarSelectionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earselection);

        btnBoth = findViewById(R.id.btn_earselection_both);
        btnLeft = findViewById(R.id.btn_earselection_left);
        btnRight = findViewById(R.id.btn_earselection_right);
        btnCancel = findViewById(R.id.btn_earselection_cancel);

        /*
             좌,우,양이 선택에 따른 흐름
             - 양이, 좌는 측정가이드 화면으로 이동
             - 우는 우측 측정가이드 화면으로 이동
        */

        btnBoth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ear type is stored before the next screen is started, so it is already set
                // when that screen is created.
                Configuration.getInstance().setEarType(EarType.BOTH);
                startActivity(new Intent(EarSelectionActivity.this, MeasureGuideActivity.class));
                overridePendingTransition(0,0);
                finish();
            }
        });

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration.getInstance().setEarType(EarType.LEFT);
                startActivity(new Intent(EarSelectionActivity.this, MeasureGuideActivity.class));
                overridePendingTransition(0,0);
                finish();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration.getInstance().setEarType(EarType.RIGHT);
                startActivity(new Intent(EarSelectionActivity.this, MeasureGuideRightActivity.class));
                overridePendingTransition(0,0);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EarSelectionActivity.this, IntroduceActivity.class));
                overridePendingTransition(0,0);
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        // Set before super.onResume so the base class highlights the second menu button; the base
        // constructor had reset it to the first.
        currentMenu = R.id.btn_menu2;
        super.onResume();
    }

}
