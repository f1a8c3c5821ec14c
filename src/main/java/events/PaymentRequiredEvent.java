package events;

/**
 * Posted when the device check answers 402; detail is the server's text.
 */
public class PaymentRequiredEvent {
    public String detail;

    public PaymentRequiredEvent(String detail) {
        this.detail = detail;
    }
}
