/*
 * Marker event without payload; it is identified solely by its class.
 */
package events;

public class RefreshStateEvent {
}
