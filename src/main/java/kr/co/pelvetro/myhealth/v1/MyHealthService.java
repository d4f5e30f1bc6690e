/*
 * Exposes the health service's OAuth token endpoint, user endpoint and private-resource endpoints
 * as RxJava 1 observables, built on Retrofit with a lenient Gson converter. The current token sits
 * in a volatile field that is loaded from, and written to, an optional OAuthTokenAdapter.
 * login(code) obtains a token from an authorization code, and login() renews it with its refresh
 * token. Resource and user calls go through authentication(action), which requires a token and, on
 * HTTP 401, refreshes once and retries. Nothing is sent until a caller subscribes.
 */
package kr.co.pelvetro.myhealth.v1;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.pelvetro.myhealth.v1.adapter.OAuthTokenAdapter;
import kr.co.pelvetro.myhealth.v1.domain.OAuthToken;
import kr.co.pelvetro.myhealth.v1.domain.UnauthorizedType;
import kr.co.pelvetro.myhealth.v1.domain.User;
import kr.co.pelvetro.myhealth.v1.exception.UnauthorizedException;
import kr.co.pelvetro.myhealth.v1.function.AuthenticationAction;
import kr.co.pelvetro.myhealth.v1.service.AuthenticationService;
import kr.co.pelvetro.myhealth.v1.service.PrivateResourceService;
import kr.co.pelvetro.myhealth.v1.service.UserService;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

class MyHealthService {

    public static final String API_VERSION = "v1";
    public static final String API_CONTEXT_PATH = "/api/v1";

    /**
     * The base address comes from the myhealth.url system property when it is set, otherwise from
     * the built-in default; it is read once, when the class loads.
     */
    public static final String MYHEALTH_URL = System.getProperty("myhealth.url", "https://api.service-host.example");

    /**
     * Form field names and grant values for the token endpoint; the same names are reused in
     * getRequestURL's query string.
     */
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String GRANT_TYPE = "grant_type";
    private static final String AUTHORIZATION_CODE = "authorization_code";
    private static final String CODE = "code";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String SCOPE = "scope";
    private static final String REDIRECT_URI = "redirect_uri";

    private String serviceName = null;
    private String serviceSecret = null;
    private String scopes = null;

    private AuthenticationService authenticationService = null;
    private PrivateResourceService privateResourceService = null;
    private UserService userService = null;

    private OAuthTokenAdapter oAuthTokenAdapter = null;
    /**
     * Volatile because doOnNext writes it on a worker thread while hasToken and authentication
     * read it from other threads.
     */
    private volatile OAuthToken oAuthToken = null;

    public OAuthTokenAdapter getOAuthTokenAdapter() {
        return oAuthTokenAdapter;
    }

    /**
     * 저장된 토큰을 불러와서 oAuthToken 으로 세팅한다.
     */
    public void setOAuthTokenAdapter(OAuthTokenAdapter oAuthTokenAdapter) {
        // The stored token is read before the adapter is kept; a null adapter leaves any token
        // already in memory unchanged.
        if(oAuthTokenAdapter != null) {
            this.oAuthToken = oAuthTokenAdapter.getOAuthToken();
        }

        this.oAuthTokenAdapter = oAuthTokenAdapter;
    }

    private OAuthToken getOAuthToken() {
        return oAuthToken;
    }

    /**
     * 토큰을 oAuthToken 으로 세팅하고 oAuthTokenAdapter 에도 세팅한다.
     */
    private void setOAuthToken(OAuthToken oAuthToken) {

        // Only non-null tokens are persisted, so passing null clears the in-memory copy but leaves
        // the adapter's copy.
        if(oAuthToken != null && oAuthTokenAdapter != null) {
            oAuthTokenAdapter.setOAuthToken(oAuthToken);
        }

        this.oAuthToken = oAuthToken;
    }

    public MyHealthService(String serviceName, String serviceSecret) {
        this(serviceName, serviceSecret, null);
    }

    public MyHealthService(String serviceName, String serviceSecret, OAuthTokenAdapter oAuthTokenAdapter) {
        this.serviceName = serviceName;
        this.serviceSecret = serviceSecret;
        // Scopes are fixed here and sent with every token request, and URI-encoded in
        // getRequestURL.
        this.scopes = "read write";                         //권한 정보를 설정해 준다.

        // Runs before the services are built, so a previously saved token is available from the
        // first call.
        setOAuthTokenAdapter(oAuthTokenAdapter);

        // Each service gets its own Retrofit instance from createHttpClient, all with the same
        // base URL and settings.
        authenticationService = createHttpClient().create(AuthenticationService.class);
        privateResourceService = createHttpClient().create(PrivateResourceService.class);
        userService = createHttpClient().create(UserService.class);
    }

    private Retrofit createHttpClient() {
        // The async Rx call adapter runs each request on the HTTP client's own threads, and the
        // lenient Gson instance accepts loosely formed JSON.
        return new Retrofit.Builder()
                .baseUrl(MYHEALTH_URL)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createAsync())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build();
    }

    /**
     * Returns a new mutable map on each call, to which login(code) adds its grant-specific keys.
     */
    private Map<String, String> createParams() {
        Map<String, String> params = new HashMap<>();

        params.put(CLIENT_ID, serviceName);
        params.put(CLIENT_SECRET, serviceSecret);
        params.put(SCOPE, scopes);

        return params;
    }

    private Observable<OAuthToken> getToken(Map<String, String> params) {
        // Subscribes the token request on a new thread. A received token is stored through
        // setOAuthToken before subscribers see it, and HTTP failures are translated by
        // onErrorResumeNext.
        return authenticationService.getToken(params)
                .subscribeOn(Schedulers.newThread())
                .doOnNext(new Action1<OAuthToken>() {
                    @Override
                    public void call(OAuthToken oAuthToken) {
                        setOAuthToken(oAuthToken);
                    }
                })
                .onErrorResumeNext(onErrorResumeNext());
    }

    public Observable<OAuthToken> login(String authenticationCode) {
        Map<String, String> params = createParams();
        params.put(GRANT_TYPE, AUTHORIZATION_CODE);
        // The redirect URI "/" matches the one getRequestURL sends; the OAuth code exchange
        // requires the same value as the authorization request.
        params.put(REDIRECT_URI, "/");
        params.put(CODE, authenticationCode);

        return getToken(params);
    }

    /**
     * 로그인요청을 보내면은 authentication 함수이용해서 토큰 정보에 대한 info test 후에 refresh Token을 요청한다.
     */
    public Observable<OAuthToken> login() {

        // The current token must carry both an access token and a refresh token, otherwise the
        // stream fails with TOKEN_IS_NULL. Its refresh token is then posted with grant_type
        // refresh_token. Errors are translated before doOnNext, so only a successful response
        // replaces the stored token.
        return authentication()
                .flatMap(new Func1<OAuthToken, Observable<OAuthToken>>() {
                    @Override
                    public Observable<OAuthToken> call(OAuthToken oAuthToken) {
                        Map<String, String> params = new HashMap<>();
                        params.put(CLIENT_ID, serviceName);
                        params.put(CLIENT_SECRET, serviceSecret);
                        params.put(SCOPE, scopes);
                        params.put(GRANT_TYPE, REFRESH_TOKEN);
                        params.put(REFRESH_TOKEN, oAuthToken.getRefreshToken());


                        return authenticationService.getToken(params)
                                .onErrorResumeNext(onErrorResumeNext())
                                .doOnNext(new Action1<OAuthToken>() {
                            @Override
                            public void call(OAuthToken oAuthToken) {
                                setOAuthToken(oAuthToken);
                            }
                        });

                    }
                });
    }

    public void logout() {
        if(oAuthTokenAdapter != null) {
            oAuthTokenAdapter.clearOAuthToken();
        }
    }

    /**
     * True when a token object exists and has an access token; unlike authentication(), it does
     * not check for a refresh token.
     */
    public boolean hasToken() {
        return oAuthToken != null && oAuthToken.getAccessToken() != null;
    }

    private Observable<OAuthToken> authentication() {
        // Observable.just captures the field's value when this method is called, not when it is
        // subscribed; the check itself runs on a new thread. For example, a token with an access
        // token but a null refresh token still fails with TOKEN_IS_NULL.
        return Observable.just(oAuthToken).subscribeOn(Schedulers.newThread()).map(new Func1<OAuthToken, OAuthToken>() {
            @Override
            public OAuthToken call(OAuthToken oAuthToken) {
                if (oAuthToken == null || oAuthToken.getAccessToken() == null || oAuthToken.getRefreshToken() == null) {
                    throw new UnauthorizedException("Access token is null", UnauthorizedType.TOKEN_IS_NULL);
                }

                return oAuthToken;
            }
        });
    }

    /**
     * Runs the action with the current token. On an HTTP 401 from any step, it calls login() to
     * refresh and runs the action once more with the new token. A 401 on that retry, or a failed
     * refresh, is passed on. Other errors, such as TOKEN_IS_NULL, are re-emitted unchanged.
     */
    private <T> Observable<T> authentication(final AuthenticationAction<T> authenticationAction) {
        return authentication().flatMap(new Func1<OAuthToken, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(OAuthToken oAuthToken) {

                return authenticationAction.onAction(oAuthToken);
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(Throwable throwable) {
                if(throwable instanceof HttpException && ((HttpException)throwable).code() == 401){
                    return login().flatMap(new Func1<OAuthToken, Observable<? extends T>>() {
                        @Override
                        public Observable<? extends T> call(OAuthToken oAuthToken) {
                            return authenticationAction.onAction(oAuthToken);
                        }
                    });
                }
                else{
                    return Observable.error(throwable);
                }

            }
        });
    }

    /**
     * 유저 정보를 요청한다.
     */
    public Observable<User> getCurrentUser() {
        return authentication(new AuthenticationAction<User>() {
            @Override
            public Observable<User> onAction(OAuthToken oAuthToken) {
                // The Authorization value is the token type and access token joined by one space;
                // for example, type bearer and token abc give "bearer abc".
                return userService.get(oAuthToken.getTokenType() + " " + oAuthToken.getAccessToken());
            }
        });
    }



    public Observable<Void> insertResource(final String privateResourceName, final Object object) {
        return authentication(new AuthenticationAction<Void>() {
            @Override
            public Observable<Void> onAction(final OAuthToken oAuthToken) {
                // An Iterable becomes one save request per element, merged by flatMap. The
                // requests may run concurrently, their results arrive in completion order, and the
                // first failing element ends the stream with its error.
                if (object instanceof Iterable<?>) {
                    return Observable.from((Iterable<?>) object).flatMap(new Func1<Object, Observable<Void>>() {
                        @Override
                        public Observable<Void> call(Object o) {
                            return privateResourceService.save(oAuthToken.getTokenType() + " " + oAuthToken.getAccessToken(), serviceName, privateResourceName, o);
                        }
                    });
                } else {
                    return privateResourceService.save(oAuthToken.getTokenType() + " " + oAuthToken.getAccessToken(), serviceName, privateResourceName, object);
                }
            }

          });
        }

    public Observable<Void> updateResource(final String privateResourceName, final String resourceId, final Object object) {

        return authentication(new AuthenticationAction<Void>() {
            @Override
            public Observable<Void> onAction(final OAuthToken oAuthToken) {
                // Each element of an Iterable is sent as its own update against the same
                // resourceId.
                if (object instanceof Iterable<?>) {

                    return Observable.from((Iterable<?>) object).flatMap(new Func1<Object, Observable<Void>>() {
                        @Override
                        public Observable<Void> call(Object o) {
                            return privateResourceService.update(oAuthToken.getTokenType() + " "+ oAuthToken.getAccessToken(), serviceName, privateResourceName, resourceId, o);
                        }
                    });
                } else {

                    return privateResourceService.update(oAuthToken.getTokenType() + " " +oAuthToken.getAccessToken(), serviceName, privateResourceName, resourceId, object);
                }
            }

        });

    }

    public Observable<Void> deleteResource(final String privateResourceName, final String resourceId) {
        return authentication(new AuthenticationAction<Void> () {
            @Override
            public Observable<Void> onAction(OAuthToken oAuthToken) {
                return privateResourceService.delete(oAuthToken.getTokenType() + " " + oAuthToken.getAccessToken(), serviceName, privateResourceName, resourceId);
            }
        });
    }

    public Observable<List<Map<String, Object>>> findResources(final String privateResourceName, final String queryString) {
        return authentication(new AuthenticationAction<List<Map<String, Object>>>() {
            @Override
            public Observable<List<Map<String, Object>>> onAction(OAuthToken oAuthToken) {
                return privateResourceService.findAll(oAuthToken.getTokenType() + " " + oAuthToken.getAccessToken(), serviceName, privateResourceName, queryString);
            }
        });
    }

    public Observable<Map<String, Object>> findResource(final String privateResourceName, final String objectId) {
        return authentication(new AuthenticationAction<Map<String, Object>>() {
            @Override
            public Observable<Map<String, Object>> onAction(OAuthToken oAuthToken) {
                return privateResourceService.get(oAuthToken.getTokenType() + " " + oAuthToken.getAccessToken(), serviceName, privateResourceName, objectId);
            }
        });
    }
    /*
    * onErrorResumeNext로 작동하고 이함수는 server에서 받은 에러 메세지 값에 따라서
    * login 예외처리를 한다.
     * login 함수 접근에서 일어나는 exception 에 대해서 예외처리를 위해 쓰는 함수
    * */
    public Func1<Throwable, Observable<? extends OAuthToken>> onErrorResumeNext() {
        // Only HTTP 400 and 401 are rewritten. Their error body is read as JSON into an
        // UnauthorizedException to get its error field.
        return new Func1<Throwable, Observable<? extends OAuthToken>>() {
            @Override
            public Observable<? extends OAuthToken> call(Throwable throwable) {
                if(throwable instanceof HttpException) {
                    HttpException httpException = (HttpException)throwable;
                    if(httpException.code() == 401 || httpException.code() == 400) {
                        try {
                            UnauthorizedException unauthorizedException = new Gson().fromJson(httpException.response().errorBody().string(), UnauthorizedException.class);
                            // "invalid_client" maps to NOT_FOUNT_CLIENT, "invalid_grant" to
                            // TOKEN_INVALID, and any other or missing value to NOT_FOUNT_USER. The
                            // original HttpException is kept as the cause.
                            if(unauthorizedException.getError() != null && unauthorizedException.getError().equals("invalid_client")) {
                                return Observable.error(new UnauthorizedException(unauthorizedException.getError(), throwable, UnauthorizedType.NOT_FOUNT_CLIENT));
                            } else if(unauthorizedException.getError() != null && unauthorizedException.getError().equals("invalid_grant")){
                                return Observable.error(new UnauthorizedException(unauthorizedException.getError(), throwable, UnauthorizedType.TOKEN_INVALID));
                            } else {
                                return Observable.error(new UnauthorizedException(unauthorizedException.getError(), throwable, UnauthorizedType.NOT_FOUNT_USER));
                            }
                        }catch(Exception exception){
                            return Observable.error(new UnauthorizedException(throwable, UnauthorizedType.NOT_FOUNT_USER));
                        }
                    }
                }

                // Other status codes and non-HTTP errors are re-emitted unchanged.
                return Observable.error(throwable);
            }

        };
    }

    public String getRequestURL() {
        // Only serviceName and scopes are URI-encoded, so the scope "read write" becomes
        // read%20write; the redirect "/" matches the one used in login(code).
        return MYHEALTH_URL + "/auth?" +
                "grant_type=" + AUTHORIZATION_CODE +
                "&response_type=" + CODE +
                "&" + CLIENT_ID + "=" + Uri.encode(serviceName) +
                "&" + SCOPE + "=" + Uri.encode(scopes) +
                "&" + REDIRECT_URI + "=/";
    }
}
