/*
 * Marker type with no fields; receivers can only match its class.
 */
package events;

public class AdmobShowEvent {
}
