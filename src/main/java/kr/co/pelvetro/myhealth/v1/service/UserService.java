/*
 * Retrofit interface for users: get fetches with an Authorization header; save posts a User
 * without one and emits the returned User.
 */
package kr.co.pelvetro.myhealth.v1.service;

import kr.co.pelvetro.myhealth.v1.domain.User;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

public interface UserService {

    String USER_REST_URL = "/api/v1/user";

    @GET(USER_REST_URL)
    Observable<User> get(@Header("Authorization") String accessToken);

    @POST(USER_REST_URL)
    Observable<User> save(@Body User user);

}
