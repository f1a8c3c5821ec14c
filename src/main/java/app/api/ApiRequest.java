package app.api;

/**
 * One backend request as the analytics calls describe it.
 */
public class ApiRequest {
    public String host;
    public String path;
    public long startTime;
}
