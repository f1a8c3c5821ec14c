/*
 * Sends the device check, server list and purchase report to the backend and turns each reply
 * envelope into a typed onSuccess or an onFailure. Each request builds a fresh Retrofit service
 * from the current host, then enqueue posts onStart, sends the call and reads the body, or the
 * error body on a non-2xx status. The envelope's data is decoded by Gson into the type the caller
 * asked for.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenrivel.hulovpn.ui.model.HaloDeviceResult;
import com.fenrivel.hulovpn.ui.model.HaloServerShort;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.billing.PurchaseInfo;
import app.net.DnsPresets;
import app.network.RetrofitServiceFactory;
import app.settings.ServerListManager;
import callback.ApiCallback;
import response.ApiResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Requests to the app's backend at DnsPresets.serverHost. A reply counts as a success when the
 * HTTP status is 2xx and the envelope code is 200; every callback runs on the main thread.
 */
public class ApiClient {
    /**
     * onStart is posted here before the call is sent, so on this queue it always runs ahead of the
     * result.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Gson gson = new Gson();

    private static ApiService service() {
        String host = DnsPresets.serverHost;
        // A new service per request picks up any change to DnsPresets.serverHost; the slash is
        // added because the relative paths in ApiService resolve against the base, so "h" becomes
        // "h/".
        return RetrofitServiceFactory.createService(host.endsWith("/") ? host : host + "/");
    }

    /**
     * The device check, made once per process before the server list.
     */
    public static void requestDevice(Context context, ApiCallback<HaloDeviceResult> callback) {
        ServerListManager manager = ServerListManager.getInstance();
        Map<String, String> fields = new HashMap<>();
        fields.put("deviceId", manager.deviceId);
        fields.put("appVersionName", manager.appVersionName);
        fields.put("appVersionCode", manager.appVersionCode);
        fields.put("deviceModel", manager.deviceModel);
        fields.put("systemInfo", manager.systemInfo);
        fields.put("locale", manager.locale);
        fields.put("deviceCountry", manager.deviceCountry);
        fields.put("simCountry", manager.simCountry);
        fields.put("serverCountry", manager.serverCountry);
        enqueue(service().device(fields), HaloDeviceResult.class, callback);
    }

    /**
     * The server list; passwords and short ids come back encrypted with the nonce, and sign is
     * SignUtils.getSign of the estimated server time.
     */
    public static void requestServers(Context context, String tag, String nonce, String sign, ApiCallback<List<HaloServerShort>> callback) {
        Map<String, String> fields = new HashMap<>();
        fields.put("tag", tag);
        fields.put("nonce", nonce);
        fields.put("sign", sign);
        fields.put("deviceId", ServerListManager.getInstance().deviceId);
        // The anonymous TypeToken keeps the generic List<HaloServerShort> at runtime, which Gson
        // needs to build the list.
        enqueue(service().servers(fields), new TypeToken<List<HaloServerShort>>() {}.getType(), callback);
    }

    public static void reportPurchase(Context context, PurchaseInfo purchase, ApiCallback<Object> callback) {
        // Object.class leaves the reply's data in Gson's generic form; the caller only learns
        // success or failure.
        enqueue(service().purchase(purchase), Object.class, callback);
    }

    private static <T> void enqueue(Call<ApiResponse> call, final Type type, final ApiCallback<T> callback) {
        if (callback != null) {
            mainHandler.post(() -> callback.onStart(new ApiResponse()));
        }
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                if (!response.isSuccessful()) {
                    try {
                        // A non-2xx reply has no body, so the envelope is read from the error
                        // body; any parse error leaves null, and an empty envelope is used below.
                        apiResponse = gson.fromJson(response.errorBody().charStream(), ApiResponse.class);
                    } catch (Exception e) {
                        apiResponse = null;
                    }
                }
                if (apiResponse == null) {
                    apiResponse = new ApiResponse();
                }
                if (!response.isSuccessful()) {
                    // The HTTP status replaces the envelope code, so a 404 whose body says 200
                    // still ends in onFailure.
                    apiResponse.code = response.code();
                }
                final ApiResponse result = apiResponse;
                if (result.code == 200) {
                    final T data = gson.fromJson(result.data, type);
                    deliver(() -> callback.onSuccess(data, result));
                } else {
                    // With code 500 and no detail this reads "code 500 null".
                    result.errorMessage = "code " + result.code + " " + result.detail;
                    deliver(() -> callback.onFailure(result, null));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, final Throwable throwable) {
                final ApiResponse result = new ApiResponse();
                // No HTTP reply came, so code keeps its default and only the throwable's text
                // describes the failure.
                result.errorMessage = String.valueOf(throwable);
                deliver(() -> callback.onFailure(result, throwable));
            }

            private void deliver(Runnable runnable) {
                // A null callback drops the result; the request is still sent.
                if (callback != null) {
                    mainHandler.post(runnable);
                }
            }
        });
    }
}
