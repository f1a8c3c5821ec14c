/*
 * Field-less event type; only its class tells it apart.
 */
package events;

public class BackFromReportEvent {
}
