/*
 * Marker event with no fields; its class alone is the signal.
 */
package events;

public class AppSelectionEvent {
}
