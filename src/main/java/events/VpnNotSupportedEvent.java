package events;

/**
 * Posted when the VPN could not be set up (permission refused); to the main screen it is a
 * disconnect.
 */
public class VpnNotSupportedEvent extends VpnDisconnectEvent {
}
