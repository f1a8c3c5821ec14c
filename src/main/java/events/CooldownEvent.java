/*
 * Event carrying a cooldown length as a whole number of seconds.
 */
package events;

public class CooldownEvent {
    public int seconds;

    public CooldownEvent(int seconds) {
        this.seconds = seconds;
    }
}
