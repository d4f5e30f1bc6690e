/*
 * Runs the browser half of an OAuth login: it clears cookies, opens the URL from
 * myHealth.getRequestURL in a WebView, and inspects every finished page. When a page URL carries a
 * code query parameter, it exchanges the code through myHealth.login and finishes with
 * SUCCESS_CODE or ERROR_CODE plus a message. Error callbacks only set flags; onPageFinished reads
 * them on the next page without a code, picks a message and finishes.
 */
package kr.co.pelvetro.myhealth.v1.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;

import kr.co.pelvetro.myhealth.v1.domain.OAuthToken;

import rx.Observer;

public class MyHealthWebActivity extends MyHealthActivity {

    private final static String TAG = "MyHealthWeb";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must come before any content is set, so it runs ahead of super.onCreate
        // and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Clears cookies so the login page starts without a session from an earlier sign-in; API
        // 21 and above clear asynchronously, while older versions go through CookieSyncManager and
        // sync explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieSyncManager.createInstance(this.getApplicationContext());
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.removeAllCookie();
            }
            CookieSyncManager.getInstance().sync();
        }

        webView = new WebView(this);
        setContentView(webView);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        onCreateInjectViews();
        // Default result if the user leaves before a callback overrides it with SUCCESS_CODE or
        // ERROR_CODE.
        setResult(RESULT_OK);
        Log.d(TAG, "onCreated!");
    }

    private void onCreateInjectViews() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "unknown";
        }

        // E.g. version 1.2 on SDK 28 with model X1 gives "myhealth-library/1.2 (Android:28 X1)";
        // versionName is "unknown" when the package lookup fails.
        String userAgent = "myhealth-library/" + versionName + " (Android:" + Build.VERSION.SDK_INT + " " + Build.MODEL + ")";
        String requestURL = myHealth.getRequestURL();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(userAgent);

        final Activity activity = this;
        // setProgress expects 0 to 10000 while newProgress runs 0 to 100, so 45 percent becomes
        // 4500.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                /// 프로그레스 진행바 표시
                activity.setProgress(newProgress * 100);
            }
        });

        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            // Set by the error callbacks and read in onPageFinished, which resets the flag before
            // finishing.
            private boolean receivedError = false;
            private boolean requestError = false;

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only 400 and 401 responses count, and only on API 21 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (errorResponse.getStatusCode() == 401 || errorResponse.getStatusCode() == 400) {
                        onReceivedUnauthorizedError();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, description);
                // Mixes negative WebViewClient error codes with HTTP status codes; the values
                // don't overlap. Authentication failures, 401 and 400 mark unauthorized, timeouts
                // and failed host lookups mark not found, and others are only logged.
                switch (errorCode) {
                    case WebViewClient.ERROR_AUTHENTICATION:
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        onReceivedUnauthorizedError();
                        break;
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        onReceivedNotFoundError();
                        break;
                    default:
                        break;
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e(TAG, error.getDescription().toString());
                // Same mapping as the older overload, except that 400 is not treated as
                // unauthorized here.
                switch (error.getErrorCode()) {
                    case WebViewClient.ERROR_AUTHENTICATION:
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        onReceivedUnauthorizedError();
                        break;
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        onReceivedNotFoundError();
                        break;
                    default:
                        break;
                }
            }

            public void onReceivedUnauthorizedError() {
                receivedError = true;
            }

            public void onReceivedNotFoundError() {
                requestError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Matches only when code is the first query parameter:
                // ".../callback?code=abc&state=x" yields code "abc", while "?state=x&code=abc"
                // falls to the else branch.
                if (url.contains("?code=")) {
                    Uri uri = Uri.parse(url);
                    String code = uri.getQueryParameter("code");
                    if (code != null) {
                        // Exchanges the code for a token; onNext reports SUCCESS_CODE with no
                        // data, onError returns the exception message under ERROR_MESSAGE_KEY with
                        // ERROR_CODE, and either one finishes the activity.
                        myHealth.login(code).subscribe(new Observer<OAuthToken>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, String.valueOf(e.getMessage()));
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(MyHealthActivity.ERROR_MESSAGE_KEY, e.getMessage());
                                setResult(ERROR_CODE, resultIntent);
                                finish();
                            }

                            @Override
                            public void onNext(OAuthToken data) {
                                setResult(SUCCESS_CODE, null);
                                finish();
                            }
                        });
                    }
                } else {
                    // Unauthorized wins over a connection problem; the messages ask the user to
                    // check the application information or say the server cannot be reached. A
                    // page with no code and no flag set leaves the activity open.
                    if (receivedError) {
                        receivedError = false;
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(MyHealthActivity.ERROR_MESSAGE_KEY, "어플리케이션정보를 확인해주세요.");
                        setResult(ERROR_CODE, resultIntent);
                        finish();
                    } else if (requestError) {
                        requestError = false;
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(MyHealthActivity.ERROR_MESSAGE_KEY, "서버에 연결 할 수 없습니다.");
                        setResult(ERROR_CODE, resultIntent);
                        finish();
                    }
                }
            }

        });

        // Loaded last so both clients are attached before the first page starts.
        webView.loadUrl(requestURL);
    }

}
