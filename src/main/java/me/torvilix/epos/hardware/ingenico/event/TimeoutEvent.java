/*
 * Holds one long timeout value, set once by the constructor.
 */
package me.torvilix.epos.hardware.ingenico.event;

public class TimeoutEvent {
    public long timeout;

    public TimeoutEvent(long timeout){
        this.timeout = timeout;
    }
}
