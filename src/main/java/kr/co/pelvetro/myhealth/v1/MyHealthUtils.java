/*
 * Builds a MyHealth client whose tokens are kept by a ContextOAuthTokenAdapter on the given
 * Android Context, so a token saved earlier is loaded when the client is created.
 */
package kr.co.pelvetro.myhealth.v1;

import android.content.Context;

import kr.co.pelvetro.myhealth.v1.adapter.ContextOAuthTokenAdapter;
import kr.co.pelvetro.myhealth.v1.adapter.OAuthTokenAdapter;

public class MyHealthUtils {

    public static MyHealth createService(Context context, String serviceName, String serviceSecret) {
        OAuthTokenAdapter oAuthTokenAdapter = new ContextOAuthTokenAdapter(context);

        return new MyHealth(serviceName, serviceSecret, oAuthTokenAdapter);
    }

}
