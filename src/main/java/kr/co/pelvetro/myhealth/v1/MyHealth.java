/*
 * Callback-style front end over the parent class's Rx observables. Each public method calls the
 * Observable method of the same name, subscribes at once, and relays onNext, onError and
 * onCompleted to optional Success, Error and Completed callbacks; a null callback just skips that
 * event. Insert and update first turn JSONObject or String payloads into Gson trees. Insert,
 * update and delete map each body-less result to a fresh Object so that success still fires. The
 * shorter overloads pass a null Completed. Nothing here calls observeOn, so callbacks run on
 * whatever thread the parent's observables emit on.
 */
package kr.co.pelvetro.myhealth.v1;

import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import kr.co.pelvetro.myhealth.v1.adapter.OAuthTokenAdapter;
import kr.co.pelvetro.myhealth.v1.domain.OAuthToken;
import kr.co.pelvetro.myhealth.v1.domain.User;
import kr.co.pelvetro.myhealth.v1.function.Completed;
import kr.co.pelvetro.myhealth.v1.function.Error;
import kr.co.pelvetro.myhealth.v1.function.Success;

import org.json.JSONObject;

import rx.functions.Func1;

public final class MyHealth extends MyHealthService {

    public MyHealth(String serviceName, String serviceSecret, OAuthTokenAdapter adapter) {
        super(serviceName, serviceSecret, adapter);
    }

    /**
     * Same as the four-argument form, with no completion callback.
     */
    public void login(String authenticationCode, final Success<OAuthToken> success, final Error error) {
        login(authenticationCode, success, error, null);
    }

    public void login(String authenticationCode, final Success<OAuthToken> success, final Error error, final Completed completed) {
        // Exchanges the authorization code for a token. The parent has already stored the token,
        // and handed it to the adapter, before success runs.
        login(authenticationCode).subscribe(new rx.Observer<OAuthToken>() {
            @Override
            public void onCompleted() {
                if(completed != null) {
                    completed.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                // With a null error callback the failure is dropped here rather than rethrown,
                // because this Observer implements onError itself.
                if(error != null) {
                    error.onError(e);
                }
            }

            @Override
            public void onNext(OAuthToken oAuthToken) {
                if(success != null) {
                    success.onSuccess(oAuthToken);
                }
            }
        });
    }

    /**
     * Refreshes with the stored refresh token instead of a code. With no usable stored token,
     * error receives the parent's UnauthorizedException of type TOKEN_IS_NULL.
     */
    public void login(final Success<OAuthToken> success, final Error error, final Completed completed) {
        login().subscribe(new rx.Observer<OAuthToken>() {
            @Override
            public void onCompleted() {
                if(completed != null) {
                    completed.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(error != null) {
                    error.onError(e);
                }
            }

            @Override
            public void onNext(OAuthToken oAuthToken) {
                if(success != null) {
                    success.onSuccess(oAuthToken);
                }
            }
        });
    }


    /**
     * An HTTP 401 from the user request is retried once inside the parent, after a token refresh,
     * before error is called.
     */
    public void getCurrentUser(final Success<User> success, final Error error, final Completed completed) {
        getCurrentUser().subscribe(new rx.Observer<User>() {
            @Override
            public void onCompleted() {
                if(completed != null) {
                    completed.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(error != null) {
                    error.onError(e);
                }
            }

            @Override
            public void onNext(User user) {
                if(success != null) {
                    success.onSuccess(user);
                }
            }
        });
    }


    /**
     * Gson's JsonParser turns a JSONObject (through its toString text) or a String into a Gson
     * JsonElement, so the converter sends the JSON itself rather than a quoted string; for
     * example, the String {"a":1} is sent as an object with a=1. Anything else, including a List,
     * passes through unchanged. Parsing runs on the caller's thread before any subscription, so
     * malformed text throws here instead of reaching the error callback.
     */
    private Object convertIfNeeded(Object object) {
        JsonParser parser = new JsonParser();

        if(object instanceof JSONObject) {
            return parser.parse(object.toString());
        } else if(object instanceof String) {
            return parser.parse((String)object);
        } else {
            return object;
        }
    }

    /**
     * Shorter form with no completion callback.
     */
    public void insertResource(String privateResourceName, Object object, Success<Object> success, Error error) {
        insertResource(privateResourceName, object, success, error, null);
    }

    public void insertResource(String privateResourceName, Object object, final Success<Object> success, final Error error, final Completed completed) {
        // The save observable emits a Void result for each stored item; the map replaces each one
        // with a new Object so success gets a non-null placeholder. When object is an Iterable,
        // success runs once per element.
        insertResource(privateResourceName, convertIfNeeded(object)).map(new Func1<Void, Object>() {
            @Override
            public Object call(Void aVoid) {
                return new Object();
            }
        }).subscribe(new rx.Observer<Object>() {
            @Override
            public void onCompleted() {
                // Runs only after every element's request has finished; after an error the stream
                // ends and completed is not called.
                if(completed != null) {
                    completed.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(error != null) {
                    error.onError(e);
                }
            }

            @Override
            public void onNext(Object object) {
                if(success != null) {
                    success.onSuccess(object);
                }
            }
        });
    }

    /**
     * Shorter form with no completion callback.
     */
    public void updateResource(String privateResourceName, String resourceId, Object object, Success<Object> success, Error error) {
        updateResource(privateResourceName, resourceId, object, success, error, null);
    }

    public void updateResource(String privateResourceName, String resourceId, Object object, final Success<Object> success, final Error error, final Completed completed) {
        // Same conversion and placeholder mapping as insertResource; for an Iterable, each element
        // is sent as an update to the same resourceId.
        updateResource(privateResourceName, resourceId, convertIfNeeded(object)).map(new Func1<Void, Object>() {
            @Override
            public Object call(Void aVoid) {
                return new Object();
            }
        }).subscribe(new rx.Observer<Object>() {
            @Override
            public void onCompleted() {
                if(completed != null) {
                    completed.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(error != null) {
                    error.onError(e);
                }
            }

            @Override
            public void onNext(Object object) {
                if(success != null) {
                    success.onSuccess(object);
                }
            }
        });
    }

    public void deleteResource(String privateResourceName, String resourceId, Success<Object> success, Error error) {
        deleteResource(privateResourceName, resourceId, success, error, null);
    }

    public void deleteResource(String privateResourceName, String resourceId, final Success<Object> success, final Error error, final Completed completed) {
        // A delete has no payload to convert; on success the callback receives a placeholder
        // Object.
        deleteResource(privateResourceName, resourceId).map(new Func1<Void, Object>() {
            @Override
            public Object call(Void aVoid) {
                return new Object();
            }
        }).subscribe(new rx.Observer<Object>() {
            @Override
            public void onCompleted() {
                if(completed != null) {
                    completed.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(error != null) {
                    error.onError(e);
                }
            }

            @Override
            public void onNext(Object o) {
                if(success != null) {
                    success.onSuccess(o);
                }
            }
        });
    }

    /**
     * Shorter form with no completion callback.
     */
    public void findResources(String privateResourceName, String query, final Success<List<Map<String, Object>>> success, final Error error) {
        findResources(privateResourceName, query, success, error, null);
    }

    public void findResources(String privateResourceName, String query, final Success<List<Map<String, Object>>> success, final Error error, final Completed completed) {
        // The query string goes to the parent unchanged, and success receives the whole result
        // list in a single call.
        findResources(privateResourceName, query).subscribe(new rx.Observer<List<Map<String, Object>>>() {
            @Override
            public void onCompleted() {
                if(completed != null) {
                    completed.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(error != null) {
                    error.onError(e);
                }
            }

            @Override
            public void onNext(List<Map<String, Object>> list) {
                if(success != null) {
                    success.onSuccess(list);
                }
            }
        });
    }

    /**
     * Shorter form with no completion callback.
     */
    public void findResource(String privateResourceName, String resourceId, Success<Map<String, Object>> success, Error error) {
        findResource(privateResourceName, resourceId, success, error, null);
    }

    public void findResource(String privateResourceName, String resourceId, final Success<Map<String, Object>> success, final Error error, final Completed completed) {
        // Success receives the single resource as a map of field names to values.
        findResource(privateResourceName, resourceId).subscribe(new rx.Observer<Map<String, Object>>() {
            @Override
            public void onCompleted() {
                if(completed != null) {
                    completed.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(error != null) {
                    error.onError(e);
                }
            }

            @Override
            public void onNext(Map<String, Object> map) {
                if(success != null) {
                    success.onSuccess(map);
                }
            }
        });
    }
}
