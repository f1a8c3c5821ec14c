package events;

/**
 * Posted when the device check answers 403. detail is shown as the dialog text, link is opened
 * on OK.
 */
public class ForbiddenEvent {
    public String detail;
    public String link;

    public ForbiddenEvent(String detail, String link) {
        this.detail = detail;
        this.link = link;
    }
}
