/*
 * Retrofit interface that ApiClient builds for each request against the current host; every call
 * returns the shared ApiResponse envelope.
 */
package app.api;

import app.billing.PurchaseInfo;
import java.util.Map;

import response.ApiResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The app's backend: device check, server list and purchase report.
 */
public interface ApiService {
    @FormUrlEncoded
    @POST("api/device")
    Call<ApiResponse> device(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("api/servers")
    Call<ApiResponse> servers(@FieldMap Map<String, String> fields);

    /**
     * The purchase goes as the request body through the service's converter rather than as form
     * fields.
     */
    @POST("api/purchase")
    Call<ApiResponse> purchase(@Body PurchaseInfo purchase);
}
