/*
 * Retrofit interface posting to /token with params as already-encoded query parameters, emitting
 * the response as an OAuthToken.
 */
package kr.co.pelvetro.myhealth.v1.service;

import java.util.Map;

import kr.co.pelvetro.myhealth.v1.domain.OAuthToken;

import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface AuthenticationService {

    String OAUTH_ENDPOINT_URL = "/token";

    @POST(OAUTH_ENDPOINT_URL)
    Observable<OAuthToken> getToken(@QueryMap(encoded = true) Map<String, String> params);

}
