/*
 * Payload-free event class; receivers react to its type alone.
 */
package events;

public class ServerListRefreshEvent {
}
