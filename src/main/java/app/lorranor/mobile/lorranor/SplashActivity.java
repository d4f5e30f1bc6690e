/*
 * Shows the splash layout, reloads Configuration preferences on each resume, and starts one
 * background thread. After a second, that thread opens LoginActivity when the service has no
 * token, or IntroduceActivity when it has one, and then finishes the splash.
 */
package app.lorranor.mobile.lorranor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.lorranor.mobile.lorranor.common.Configuration;

import kr.co.pelvetro.myhealth.v1.MyHealthUtils;

public class SplashActivity extends Activity {

    private RedirectThread redirectThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    class RedirectThread extends Thread {

        public RedirectThread() {}

        @Override
        public void run() {
            super.run();
            try {
                // One-second pause before the token check; an interruption lands in the catch and
                // no redirect happens.
                Thread.sleep(1000);
                boolean hasToken = MyHealthUtils.createService(getApplicationContext(),
                        MyHealthApplication.MY_SERVICE_NAME, MyHealthApplication.MY_SERVICE_SECRET).hasToken();
                // Both branches finish the splash, so back navigation does not return to it.
                if(!hasToken)
                {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    overridePendingTransition(0,0);
                    finish();
                }
                else
                {
                    startActivity(new Intent(SplashActivity.this, IntroduceActivity.class));
                    overridePendingTransition(0,0);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The context is set before preferences are read, and both steps run on every resume.
            Configuration.getInstance().setContext(getApplicationContext());
            Configuration.getInstance().readPreference();


            // One redirect per splash, however often it resumes.
            if (redirectThread == null) {
                redirectThread = new RedirectThread();
                redirectThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
