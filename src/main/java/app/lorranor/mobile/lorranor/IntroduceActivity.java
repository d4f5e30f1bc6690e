/*
 * Shows the intro screen, asks for storage read permission, and on creation fetches the first
 * stored resource record from the remote health service into the shared Configuration singleton,
 * marking it configured. onResume and menuOnClick both read that configured flag: the first hides
 * the next button, the second routes the second bottom-menu tap to a retry dialog instead of
 * normal navigation. Fetch failures go to errorHandler, which reports them through showToast.
 */
package app.lorranor.mobile.lorranor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.DialogHelper;
import app.lorranor.mobile.lorranor.common.EarType;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import kr.co.pelvetro.myhealth.v1.MyHealth;
import kr.co.pelvetro.myhealth.v1.MyHealthUtils;
import kr.co.pelvetro.myhealth.v1.function.Success;

import retrofit2.HttpException;

public class IntroduceActivity extends BottomMenuListenerActivity {

    ImageButton btnNext;

    private MyHealth mMyHealthService = null;
    private String userName = null;
    private String userEmail = null;

    /**
     * Sorts failures into three cases: a socket timeout gets a "check your internet connection"
     * toast, a retrofit HttpException gets a "server error" toast, and anything else is only
     * logged, with String.valueOf so a null message logs as "null".
     */
    private kr.co.pelvetro.myhealth.v1.function.Error errorHandler = new kr.co.pelvetro.myhealth.v1.function.Error() {
        @Override
        public void onError(Throwable throwable) {
            throwable.printStackTrace();
            if (throwable instanceof SocketTimeoutException) {
                // network error!!
                showToast("인터넷연결상태를 확인해주세요.");
            } else if (throwable instanceof HttpException) {
                // server error
                showToast("서버 에러");
            } else {
                throwable.printStackTrace();
                Log.e("app error", String.valueOf(throwable.getMessage()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; the request is asynchronous and the screen keeps building whatever
            // the user answers.
            ActivityCompat.requestPermissions( IntroduceActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1 );
            }

        btnNext = findViewById(R.id.btn_introduce_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroduceActivity.this, EarSelectionActivity.class));
                // Zero animation ids turn off the transition, and finish drops this screen so Back
                // from ear selection does not return here.
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // my Health 실행
        mMyHealthService = MyHealthUtils.createService(getApplicationContext(), MyHealthApplication.MY_SERVICE_NAME,
                MyHealthApplication.MY_SERVICE_SECRET);

        // Success data goes to the anonymous callback below and failures to errorHandler.
        mMyHealthService.findResources(MyHealthApplication.MY_RESOURCE_NAME, "1", new Success<List<Map<String, Object>>>() {
            @Override
            public void onSuccess(List<Map<String, Object>> data) {
                // Only the first record is used; an empty list leaves Configuration untouched, so
                // the configured flag keeps its previous value.
                if(!data.isEmpty()){
                    Map<String, Object> map = data.get(0);
                    // Values are read as Double and later truncated with intValue, e.g. a stored
                    // 4000.0 becomes 4000 and 2.7 becomes 2.
                    Double rightFrequency = (Double) map.get("rightFrequency");
                    Double leftFrequency = (Double) map.get("leftFrequency");
                    Double leftLevel = (Double) map.get("leftLevel");
                    Double rightLevel = (Double) map.get("rightLevel");
                    Double earType = (Double) map.get("earType");

                    Configuration.getInstance().setConfiguration(true);
                    // Codes 0 to 3 map to BOTH, LEFT, RIGHT and NONE; any other value leaves the
                    // ear type as it was.
                    if (earType == 0) { Configuration.getInstance().setEarType(EarType.BOTH);}
                    if (earType == 1) { Configuration.getInstance().setEarType(EarType.LEFT);}
                    if (earType == 2) { Configuration.getInstance().setEarType(EarType.RIGHT);}
                    if (earType == 3) { Configuration.getInstance().setEarType(EarType.NONE);}

                    Configuration.getInstance().setLeftLorranorFreq(leftFrequency.intValue());
                    Configuration.getInstance().setRightLorranorFreq(rightFrequency.intValue());
                    Configuration.getInstance().setLeftBoostValue(leftLevel.intValue());
                    Configuration.getInstance().setRightBoostValue(rightLevel.intValue());
                }
            }
        }, errorHandler);
    }


    /**
     * Wrapping in runOnUiThread lets errorHandler call this from whatever thread delivers the
     * error, since toasts must be shown on the UI thread.
     */
    private void showToast(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IntroduceActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onResume() {
        // The menu id goes into the shared static field before super.onResume, so it is already
        // current while the superclass resumes.
        BottomMenuListenerActivity.currentMenu = R.id.btn_menu1;
        super.onResume();

        if (Configuration.getInstance().isConfiguration) {
            // INVISIBLE rather than GONE keeps the button's layout space, so the screen does not
            // shift.
            btnNext.setVisibility(View.INVISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }
    }

    private void measureRetryDialog() {

        // "Yes" tries to reinitialize the shared player; if that throws, it falls back to
        // goPerformPlayerInit and opens ear selection. Either way this screen finishes, and "No"
        // only cancels the dialog.
        DialogHelper.showDialog(this, "주파수선택을 다시 하시겠습니까?", null, "예", "아니오", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    Configuration.getInstance().playerStatus.initializePlayer();
                } catch(Exception e) {
                    new PlayerActivity().goPerformPlayerInit();
                    startActivity(new Intent(IntroduceActivity.this, EarSelectionActivity.class));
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
        // The retry dialog appears only for menu 2 once a configuration exists; all other taps use
        // the base navigation.
        if (v.getId() == R.id.btn_menu2 && Configuration.getInstance().isConfiguration) {
            measureRetryDialog();
        } else {
            super.menuOnClick(v);
        }
    }
}
