package events;

public class VpnNotSupportedEvent {
}
