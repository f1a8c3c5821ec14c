package events;

/**
 * Posted when the device check answers 401; detail is the server's text.
 */
public class AuthErrorEvent {
    public String detail;

    public AuthErrorEvent(String detail) {
        this.detail = detail;
    }
}
