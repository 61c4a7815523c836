/*
 * Serializable pair of a staff ID and an integer type code; the empty constructor leaves both at
 * zero.
 */
package me.torvilix.epos.socketio.data;

import java.io.Serializable;

public class ClockInOutInfo implements Serializable {
    public long staffID;
    public int type;

    public ClockInOutInfo(long staffID, int type) {
        this.staffID = staffID;
        this.type = type;
    }

    public ClockInOutInfo() {

    }
}
