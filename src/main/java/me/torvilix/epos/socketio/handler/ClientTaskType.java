/*
 * Kinds of client task; ORDER_UPDATE is the only one defined.
 */
package me.torvilix.epos.socketio.handler;

public enum ClientTaskType {
    ORDER_UPDATE
}
