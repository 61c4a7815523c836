/*
 * Pairs a staff ID with a terminal ID and stamps Version.getVersion() when built with both IDs;
 * the empty constructor leaves version null.
 */
package me.torvilix.epos.socketio.data;

import me.torvilix.epos.Version;

public class LoginInfo {
    public long staffID;
    public long termID;
    public String version;
    public LoginInfo(long staffID, long termID) {
        this.staffID = staffID;
        this.termID = termID;
        this.version = Version.getVersion();
    }

    public LoginInfo() {

    }
}
