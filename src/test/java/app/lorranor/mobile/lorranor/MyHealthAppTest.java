/*
 * Drives sign-in, loading the saved hearing record and uploading player settings against
 * MyHealthStandIn, a local server that setUp starts on first use. Each test starts from a reset
 * Configuration singleton, then builds screens with Robolectric and passes activity results
 * between them by hand. Records are written and read through a MyHealth client built with the
 * app's own service name and secret. After the web login, a freshly built client already reports a
 * token, so sign-in state lives outside any single client instance.
 */
package app.lorranor.mobile.lorranor;

import static app.lorranor.mobile.lorranor.AppTestSupport.app;
import static app.lorranor.mobile.lorranor.AppTestSupport.freshConfiguration;
import static app.lorranor.mobile.lorranor.AppTestSupport.nextScreen;
import static app.lorranor.mobile.lorranor.AppTestSupport.waitFor;
import static kr.co.pelvetro.myhealth.v1.MyHealthClientTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.Constants;
import app.lorranor.mobile.lorranor.common.EarType;
import kr.co.pelvetro.myhealth.v1.MyHealth;
import kr.co.pelvetro.myhealth.v1.MyHealthClientTest;
import kr.co.pelvetro.myhealth.v1.MyHealthUtils;
import kr.co.pelvetro.myhealth.v1.function.Error;
import kr.co.pelvetro.myhealth.v1.function.Success;
import kr.co.pelvetro.myhealth.v1.view.MyHealthActivity;
import kr.co.pelvetro.myhealth.v1.view.MyHealthWebActivity;
import myhealth.MyHealthStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, the saved measurement and the settings upload, against the MyHealth stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyHealthAppTest {

    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; per its name, the server is only started the first time.
        MyHealthStandIn.startOnce();
        // Clears the Configuration singleton and the static playlist so settings from an earlier
        // test cannot leak into this one.
        configuration = freshConfiguration();
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static MyHealth client() {
        // A new client on each call; later calls see the sign-in of earlier ones.
        return MyHealthUtils.createService(app(), MyHealthApplication.MY_SERVICE_NAME, MyHealthApplication.MY_SERVICE_SECRET);
    }

    /** Signs the app in through the client, as an earlier sign-in on this phone would have. */
    private static MyHealth signIn(String username) throws Exception {
        return MyHealthClientTest.signIn(client(), username);
    }

    private static WebView webViewOf(MyHealthWebActivity web) {
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A null filter returns every record of the app's resource. The tests read index 0 as the
     * newest record.
     */
    private static List<Map<String, Object>> saved(MyHealth client) throws Exception {
        return call((Success<List<Map<String, Object>>> s, Error e) -> client.findResources(MyHealthApplication.MY_RESOURCE_NAME, null, s, e));
    }

    /** A record as another device saves it. */
    private static void save(MyHealth client, int earType, int left, int right, int leftLevel, int rightLevel) throws Exception {
        // The name "other device" differs from any signed-in username, which makes the player's
        // own upload recognisable. earType is the numeric code: 2 reads back as EarType.RIGHT, and
        // an upload of LEFT is stored as 1.
        String json = "{\"name\":\"other device\",\"earType\":" + earType + ",\"leftFrequency\":" + left + ",\"rightFrequency\":"
                + right + ",\"leftLevel\":" + leftLevel + ",\"rightLevel\":" + rightLevel + "}";
        call((Success<Object> s, Error e) -> client.insertResource(MyHealthApplication.MY_RESOURCE_NAME, json, s, e));
    }

    /** The browser's part: loads the page the WebView was asked for, posts the form, hands back the URL it lands on. */
    private static MyHealthWebActivity browse(Intent intent, String username) throws Exception {
        MyHealthWebActivity web = Robolectric.buildActivity(MyHealthWebActivity.class, intent).setup().get();
        WebView webView = webViewOf(web);
        String page = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        String form = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(form.contains("name=\"password\""));
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), "/auth").openConnection();
        // Redirects are not followed so the Location header, which carries the landing URL, can be
        // read.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("username=" + username + "&password=pw&redirect_uri=/").getBytes(StandardCharsets.UTF_8));
        String landed = new URL(new URL(page), post.getHeaderField("Location")).toString();
        assertEquals(200, ((HttpURLConnection) new URL(landed).openConnection()).getResponseCode());
        // The activity only learns where the browser landed through this callback, so it is fired
        // by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, landed);
        waitFor(web::isFinishing);
        return web;
    }

    /**
     * Without a token the splash screen goes to login. Login opens the web login at once, passing
     * the service name and secret as extras. A successful result leads to the intro and stores a
     * token, so a second splash skips login.
     */
    @Test
    public void signsInThroughTheWebLoginAndTheNextStartOpensTheIntro() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(splash));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent webLogin = shadowOf(login).getNextStartedActivity();
        assertEquals(MyHealthWebActivity.class.getName(), webLogin.getComponent().getClassName());
        assertEquals(MyHealthApplication.MY_SERVICE_NAME, webLogin.getStringExtra(MyHealthActivity.SERVICE_NAME));
        assertEquals(MyHealthApplication.MY_SERVICE_SECRET, webLogin.getStringExtra(MyHealthActivity.SERVICE_SECRET));

        MyHealthWebActivity web = browse(webLogin, "jung");
        assertEquals(MyHealthActivity.SUCCESS_CODE, shadowOf(web).getResultCode());
        // Robolectric does not route results between separately built activities, so the web
        // screen's result is handed to login directly.
        shadowOf(login).receiveResult(webLogin, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals(IntroduceActivity.class.getName(), nextScreen(login));
        assertTrue(client().hasToken());

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(IntroduceActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void refusedCodeReturnsTheErrorAndTheButtonRetries() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent webLogin = shadowOf(login).getNextStartedActivity();
        MyHealthWebActivity web = Robolectric.buildActivity(MyHealthWebActivity.class, webLogin).setup().get();
        WebView webView = webViewOf(web);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/?code=refused");
        waitFor(web::isFinishing);
        assertEquals(MyHealthActivity.ERROR_CODE, shadowOf(web).getResultCode());
        assertTrue(shadowOf(web).getResultIntent().getStringExtra(MyHealthActivity.ERROR_MESSAGE_KEY).contains("invalid_grant"));
        shadowOf(login).receiveResult(webLogin, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        // After an error, the login button starts the web login again.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(MyHealthWebActivity.class.getName(), nextScreen(login));
    }

    /**
     * With no records saved, the intro leaves the defaults: EarType.NONE and 3000 Hz on the left.
     * With two records saved, the newer one wins: earType 2, 5000/6000 Hz and levels 2/1. Its
     * values land both in Configuration and in SharedPreferences.
     */
    @Test
    public void introLoadsTheNewestSavedRecordIntoTheSettings() throws Exception {
        MyHealth client = signIn("yoon");
        Robolectric.buildActivity(IntroduceActivity.class).setup();
        // Gives the background request time and then idles the looper once, so a late callback
        // would have changed the settings before the asserts run.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(EarType.NONE, configuration.getEarType());
        assertEquals(3000, configuration.getLeftLorranorFreq());

        save(client, 0, 1000, 1100, 1, 1);
        save(client, 2, 5000, 6000, 2, 1);
        Robolectric.buildActivity(IntroduceActivity.class).setup();
        waitFor(() -> configuration.isConfiguration);
        // isConfiguration can turn true before every field is copied, so the test also waits for
        // the right boost value to arrive.
        waitFor(() -> configuration.getRightBoostValue() == 1);
        assertEquals(EarType.RIGHT, configuration.getEarType());
        assertEquals(5000, configuration.getLeftLorranorFreq());
        assertEquals(6000, configuration.getRightLorranorFreq());
        assertEquals(2, configuration.getLeftBoostValue(), 0);
        assertEquals(5000, app().getSharedPreferences(Constants.NAME, Context.MODE_PRIVATE).getInt(Constants.LEFT_FREQ, 0));
        // The ear type is persisted as the string "Right", not as its numeric code.
        assertEquals("Right", app().getSharedPreferences(Constants.NAME, Context.MODE_PRIVATE).getString(Constants.EAR_TYPE, null));
        // A third intro, with settings already loaded, hides the next button.
        assertEquals(View.INVISIBLE, Robolectric.buildActivity(IntroduceActivity.class).setup().get()
                .findViewById(R.id.btn_introduce_next).getVisibility());
    }

    /**
     * With no records and default settings, opening the player uploads nothing. With a record of
     * 3000/3000 Hz and levels 1/1 saved, settings of LEFT, 4100/4100 Hz and BOOST_LEVEL_3 differ,
     * so the player uploads them under the signed-in name. BOOST_LEVEL_3 is stored as level 2.
     */
    @Test
    public void playerUploadsSettingsThatDifferFromTheNewestRecordOnly() throws Exception {
        MyHealth client = signIn("han");
        Robolectric.buildActivity(PlayerActivity.class).setup();
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(0, saved(client).size());

        save(client, 0, 3000, 3000, 1, 1);
        configuration.setEarType(EarType.LEFT);
        configuration.setLeftLorranorFreq(4100);
        configuration.setRightLorranorFreq(4100);
        configuration.setLeftBoostValue(Constants.BOOST_LEVEL_3);
        configuration.setRightBoostValue(Constants.BOOST_LEVEL_3);
        Robolectric.buildActivity(PlayerActivity.class).setup();
        // The Korean success toast is the only sign that the upload finished.
        waitFor(() -> "성공적으로 데이터가 저장되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, Object>> records = saved(client);
        assertEquals(2, records.size());
        Map<String, Object> uploaded = records.get(0);
        assertEquals("han", uploaded.get("name"));
        // Gson parses JSON numbers in an untyped Map as Double, so 1 comes back as 1.0.
        assertEquals(1.0, uploaded.get("earType"));
        assertEquals(4100.0, uploaded.get("leftFrequency"));
        assertEquals(4100.0, uploaded.get("rightFrequency"));
        assertEquals(2.0, uploaded.get("leftLevel"));
        assertEquals(2.0, uploaded.get("rightLevel"));

        // The next intro reads the upload back, and with equal settings the player uploads nothing.
        configuration = freshConfiguration();
        // The intro reads the upload back as 4100 Hz and right boost 2, so the player's settings
        // now equal the newest record.
        Robolectric.buildActivity(IntroduceActivity.class).setup();
        waitFor(() -> configuration.getLeftLorranorFreq() == 4100 && configuration.getRightBoostValue() == 2);
        ShadowToast.reset();
        Robolectric.buildActivity(PlayerActivity.class).setup();
        Thread.sleep(500);
        waitFor(() -> true);
        // The count stays at 2: equal settings produce no upload.
        assertEquals(2, saved(client).size());
    }
}
