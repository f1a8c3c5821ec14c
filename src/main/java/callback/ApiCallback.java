package callback;

import response.ApiResponse;

/**
 * Result of one backend request, delivered on the main thread. onFailure always gets a response,
 * holding the HTTP or envelope code and the error text.
 */
public interface ApiCallback<T> {
    void onStart(ApiResponse response);

    void onSuccess(T data, ApiResponse response);

    void onFailure(ApiResponse response, Throwable throwable);
}
