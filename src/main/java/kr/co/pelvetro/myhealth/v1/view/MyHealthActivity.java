/*
 * Base activity that builds a MyHealth client from the service name and secret passed as intent
 * extras, using the default token store, so subclasses can use myHealth once super.onCreate
 * returns.
 */
package kr.co.pelvetro.myhealth.v1.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.pelvetro.myhealth.v1.MyHealth;
import kr.co.pelvetro.myhealth.v1.MyHealthUtils;
import kr.co.pelvetro.myhealth.v1.adapter.ContextOAuthTokenAdapter;

public class MyHealthActivity extends Activity {

    public static final String SERVICE_NAME = "service_name";
    public static final String SERVICE_SECRET = "service_secret";
    public static final String RESOURCE_NAME = "resource_name";
    public static final String ERROR_MESSAGE_KEY = "error";
    /**
     * Result codes passed to setResult; they are distinct from Activity.RESULT_OK.
     */
    public static final int SUCCESS_CODE = 200;
    public static final int ERROR_CODE = 500;

    /**
     * Null until onCreate runs createService.
     */
    protected MyHealth myHealth = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myHealth = createService();

    }

    private MyHealth createService() {
        Intent intent = this.getIntent();
        String serviceName = intent.getStringExtra(SERVICE_NAME);
        String serviceSecret = intent.getStringExtra(SERVICE_SECRET);

        // Missing extras throw out of onCreate, so the activity fails to start rather than running
        // without credentials.
        if (serviceName == null) {
            throw new IllegalArgumentException("Service name is null");
        }
        if (serviceSecret == null) {
            throw new IllegalArgumentException("Service secret is null");
        }

        MyHealthUtils.createService(getApplicationContext(), serviceName, serviceSecret);
        // The application context and default store name mean every instance reads and writes the
        // same saved token.
        ContextOAuthTokenAdapter oAuthTokenAdapter  = new ContextOAuthTokenAdapter(this.getApplicationContext());
        return new MyHealth(serviceName, serviceSecret, oAuthTokenAdapter);

    }

}
