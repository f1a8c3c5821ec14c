package response;

import com.google.gson.JsonElement;

/**
 * The backend's envelope: {"code":200,"detail":"","key":"","data":...}. For 401/402/403 detail is
 * the text shown to the user; for 403 key is the link, for the server list it is the cache key.
 */
public class ApiResponse {
    public int code;
    public String detail = "";
    public String key = "";
    public String errorMessage = "";
    public JsonElement data;
}
