/*
 * No-field marker event; VpnNotSupportedEvent subclasses it and so matches it too.
 */
package events;

public class VpnDisconnectEvent {
}
