package me.torvilix.epos.socketio.status;

/**
 * Posted after a round of pings to the tills: the status window shows who is online.
 */
public class NetworkStatusUpdate {
}
