package app.billing;

/**
 * Posted on the event bus when no valid subscription was found.
 */
public class VipCancelEvent {
}
