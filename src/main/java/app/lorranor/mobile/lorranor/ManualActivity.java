/*
 * Shows the static manual layout, marks the fifth bottom menu as current on resume, and handles
 * the second menu the same way IntroduceActivity does. Once a configuration exists, that tap asks
 * whether to redo frequency selection rather than navigating.
 */
package app.lorranor.mobile.lorranor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.DialogHelper;

public class ManualActivity extends BottomMenuListenerActivity {
    private static final String TAG = ManualActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so the shared field already names this screen's menu while the
        // superclass resumes.
        currentMenu = R.id.btn_menu5;
        super.onResume();
    }

    private void measureRetryDialog() {

        // On "Yes", the shared player is reinitialized or, if that throws, rebuilt through
        // goPerformPlayerInit followed by ear selection; this screen finishes in both paths.
        DialogHelper.showDialog(this, "주파수선택을 다시 하시겠습니까?", null, "예", "아니오", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    Configuration.getInstance().playerStatus.initializePlayer();
                } catch(Exception e) {
                    new PlayerActivity().goPerformPlayerInit();
                    startActivity(new Intent(ManualActivity.this, EarSelectionActivity.class));
                }
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    @Override
    public void menuOnClick(View v) {
        // Without a configuration there is nothing to redo, so the tap goes to the base handler.
        if (v.getId() == R.id.btn_menu2 && Configuration.getInstance().isConfiguration) {
            measureRetryDialog();
        } else {
            super.menuOnClick(v);
        }
    }
}
