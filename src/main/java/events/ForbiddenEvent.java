package events;

/**
 * Posted when the device check answers 403. title is shown as the dialog text, message is the
 * link opened on OK.
 */
public class ForbiddenEvent {
    public String title;
    public String message;

    public ForbiddenEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
