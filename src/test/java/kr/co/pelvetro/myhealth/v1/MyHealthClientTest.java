package kr.co.pelvetro.myhealth.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import app.lorranor.mobile.lorranor.models.MyUserInfo;
import kr.co.pelvetro.myhealth.v1.adapter.ContextOAuthTokenAdapter;
import kr.co.pelvetro.myhealth.v1.domain.OAuthToken;
import kr.co.pelvetro.myhealth.v1.domain.UnauthorizedType;
import kr.co.pelvetro.myhealth.v1.domain.User;
import kr.co.pelvetro.myhealth.v1.exception.UnauthorizedException;
import kr.co.pelvetro.myhealth.v1.function.Error;
import kr.co.pelvetro.myhealth.v1.function.Success;
import myhealth.MyHealthStandIn;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.HttpException;

/** The MyHealth client as the app builds it (MyHealthUtils.createService), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyHealthClientTest {

    private static final String RESOURCE = "lorranor";
    private Context context;

    @Before
    public void setUp() throws Exception {
        MyHealthStandIn.startOnce();
        context = RuntimeEnvironment.getApplication();
    }

    private MyHealth client() {
        return MyHealthUtils.createService(context, "lorranor-application", "secret");
    }

    /** Signs in on the stand-in's login form as a browser would and returns the one-time code. */
    public static String codeFor(String username) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MyHealthService.MYHEALTH_URL + "/auth").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("username=" + username + "&password=pw&redirect_uri=/").getBytes(StandardCharsets.UTF_8));
        String location = connection.getHeaderField("Location");
        return location.substring(location.indexOf("code=") + 5);
    }

    /** Runs one callback call of the client and waits for its result or its error. */
    public static <T> T call(BiConsumer<Success<T>, Error> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // complete serves as the Success callback and completeExceptionally as the Error callback,
        // so whichever the client calls first decides the result; a call that never answers fails
        // with TimeoutException after 10 seconds.
        call.accept(result::complete, result::completeExceptionally);
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The ExecutionException is unwrapped so callers catch the client's own error, such as
            // HttpException or UnauthorizedException.
            throw (Exception) e.getCause();
        }
    }

    /** Signs the client in as the user, with a code from the stand-in's login form. */
    public static MyHealth signIn(MyHealth client, String username) throws Exception {
        String code = codeFor(username);
        // The returned token is dropped; later calls rely on the client having stored it.
        call((Success<OAuthToken> s, Error e) -> client.login(code, s, e));
        return client;
    }

    private MyHealth signedIn(String username) throws Exception {
        return signIn(client(), username);
    }

    @Test
    public void loginKeepsTokenForNewClientsUntilLogout() throws Exception {
        assertFalse(client().hasToken());
        signedIn("kim");
        assertTrue(client().hasToken());
        assertEquals("bearer", new ContextOAuthTokenAdapter(context).getOAuthToken().getTokenType());
        assertTrue(client().getRequestURL().startsWith(MyHealthService.MYHEALTH_URL + "/auth?"));

        // Logging out through one client clears the token for clients built afterwards.
        client().logout();
        assertFalse(client().hasToken());
    }

    @Test
    public void refreshLoginRetiresOldTokenAndCallsWithItRefreshOnce() throws Exception {
        MyHealth first = signedIn("lee");
        String firstToken = new ContextOAuthTokenAdapter(context).getOAuthToken().getAccessToken();

        OAuthToken refreshed = call((Success<OAuthToken> s, Error e) -> client().login(s, e, null));
        assertNotEquals(firstToken, refreshed.getAccessToken());

        // first still holds the retired access token: the 401 makes it refresh once and retry.
        User user = call((Success<User> s, Error e) -> first.getCurrentUser(s, e, null));
        assertEquals("lee", user.getUsername());
        assertEquals("lee", user.getName());
    }

    @Test
    public void recordsAreInsertedFoundUpdatedAndDeleted() throws Exception {
        MyHealth client = signedIn("park");
        MyUserInfo info = new MyUserInfo();
        info.setName("park");
        info.setLeftFrequency(3000L);
        // Twelve records are inserted in all: info (3000, name "park"), a list of info again and
        // second (3000, 4000), a JSONObject (5000) and eight strings (6000 to 6007), one for each
        // argument form insertResource takes.
        call((Success<Object> s, Error e) -> client.insertResource(RESOURCE, info, s, e));
        MyUserInfo second = new MyUserInfo();
        second.setLeftFrequency(4000L);
        CompletableFuture<Void> both = new CompletableFuture<>();
        // For the list form, the success callback is null and the last argument completes the
        // wait; errors are not unwrapped here.
        client.insertResource(RESOURCE, Arrays.asList(info, second), null, both::completeExceptionally, () -> both.complete(null));
        both.get(10, TimeUnit.SECONDS);
        JSONObject json = new JSONObject("{\"leftFrequency\":5000}");
        call((Success<Object> s, Error e) -> client.insertResource(RESOURCE, json, s, e));
        for (int i = 0; i < 8; i++) {
            // A new effectively final local on each pass lets the lambda capture the value, which
            // i itself can't be.
            int frequency = 6000 + i;
            call((Success<Object> s, Error e) -> client.insertResource(RESOURCE, "{\"leftFrequency\":" + frequency + "}", s, e));
        }

        // Pages are numbered from 1 and hold 10 records, newest first: page 1 runs from 6007 down
        // to 6000, then 5000 and 4000; page 2 holds the two 3000 records, the first one inserted
        // coming last. The numbers come back as Double, hence 6007.0.
        List<Map<String, Object>> page1 = call((Success<List<Map<String, Object>>> s, Error e) -> client.findResources(RESOURCE, "1", s, e));
        List<Map<String, Object>> page2 = call((Success<List<Map<String, Object>>> s, Error e) -> client.findResources(RESOURCE, "2", s, e));
        assertEquals(10, page1.size());
        assertEquals(6007.0, page1.get(0).get("leftFrequency"));
        assertEquals(5000.0, page1.get(8).get("leftFrequency"));
        assertEquals(2, page2.size());
        assertEquals(3000.0, page2.get(1).get("leftFrequency"));
        assertEquals("park", page2.get(1).get("name"));

        String id = (String) page1.get(0).get("id");
        // An update replaces the whole record except its id, so leftFrequency is gone afterwards.
        call((Success<Object> s, Error e) -> client.updateResource(RESOURCE, id, "{\"rightFrequency\":250}", s, e));
        Map<String, Object> updated = call((Success<Map<String, Object>> s, Error e) -> client.findResource(RESOURCE, id, s, e));
        assertEquals(250.0, updated.get("rightFrequency"));
        assertEquals(id, updated.get("id"));
        assertFalse(updated.containsKey("leftFrequency"));

        call((Success<Object> s, Error e) -> client.deleteResource(RESOURCE, id, s, e));
        try {
            call((Success<Map<String, Object>> s, Error e) -> client.findResource(RESOURCE, id, s, e));
            throw new AssertionError("deleted record found");
        } catch (HttpException e) {
            assertEquals(404, e.code());
        }
    }

    @Test
    public void tokenErrorsMapToUnauthorizedTypes() throws Exception {
        try {
            call((Success<OAuthToken> s, Error e) -> client().login("unknown-code", s, e));
            throw new AssertionError("unknown code accepted");
        } catch (UnauthorizedException e) {
            assertEquals(UnauthorizedType.TOKEN_INVALID, e.getUnauthorizedType());
        }
        String code = codeFor("choi");
        try {
            call((Success<OAuthToken> s, Error e) -> MyHealthUtils.createService(context, "", "secret").login(code, s, e));
            throw new AssertionError("empty client accepted");
        } catch (UnauthorizedException e) {
            assertEquals(UnauthorizedType.NOT_FOUNT_CLIENT, e.getUnauthorizedType());
        }
        try {
            // No token has been stored in this test, so a refresh fails with TOKEN_IS_NULL rather
            // than the TOKEN_INVALID that a rejected grant gives.
            call((Success<OAuthToken> s, Error e) -> client().login(s, e, null));
            throw new AssertionError("refresh without a token accepted");
        } catch (UnauthorizedException e) {
            assertEquals(UnauthorizedType.TOKEN_IS_NULL, e.getUnauthorizedType());
        }
    }
}
