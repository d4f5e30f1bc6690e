/*
 * Retrofit interface for create, read, update and delete on generic records; each call takes the
 * Authorization header value as given, so callers pass the full header text, and records travel as
 * untyped maps.
 */
package kr.co.pelvetro.myhealth.v1.service;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface PrivateResourceService {

    /**
     * Path template: serviceName "diet", resourceName "meals" and id "7" resolve to
     * /api/v1/private/diet/_/meals/7 relative to the Retrofit base URL.
     */
    String RECORD_REST_URL = "/api/v1/private/{serviceName}/_/{resourceName}";

    /**
     * Retrofit leaves a null page out of the query string.
     */
    @GET(RECORD_REST_URL)
    Observable<List<Map<String, Object>>> findAll(@Header("Authorization") String accessToken, @Path("serviceName") String serviceName, @Path("resourceName") String resourceName, @Query("page") String page);

    @GET(RECORD_REST_URL + "/{id}")
    Observable<Map<String, Object>> get(@Header("Authorization") String accessToken, @Path("serviceName") String serviceName, @Path("resourceName") String resourceName, @Path("id") String id);

    @POST(RECORD_REST_URL)
    Observable<Void> save(@Header("Authorization") String accessToken, @Path("serviceName") String serviceName, @Path("resourceName") String resourceName, @Body Object object);

    @PUT(RECORD_REST_URL + "/{id}")
    Observable<Void> update(@Header("Authorization") String accessToken, @Path("serviceName") String serviceName, @Path("resourceName") String resourceName, @Path("id") String id, @Body Object object);

    @DELETE(RECORD_REST_URL + "/{id}")
    Observable<Void> delete(@Header("Authorization") String accessToken, @Path("serviceName") String serviceName, @Path("resourceName") String resourceName, @Path("id") String id);

}
