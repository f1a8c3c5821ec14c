/*
 * Builds a Retrofit-backed ApiService for a base URL, reusing the application's HTTP client and
 * decoding responses with ResponseConverterFactory.
 */
package app.network;

import app.api.ApiService;

import com.fenrivel.hulovpn.SwanApplication;

import converter.ResponseConverterFactory;

import retrofit2.Retrofit;

public abstract class RetrofitServiceFactory {

    /**
     * Retrofit rejects a base URL whose path does not end in '/'.
     */
    public static ApiService createService(String endPoint) {
        return new Retrofit.Builder()
                .baseUrl(endPoint)
                .client(SwanApplication.getInstance().getHttpClient())
                .addConverterFactory(new ResponseConverterFactory())
                .build()
                .create(ApiService.class);
    }
}
