/*
 * Four constants; their declaration order fixes each ordinal, so reordering changes ordinals.
 */
package me.torvilix.epos.socketio.data

enum class OrderStatus {
    NEW,
    LOCKED,
    NORMAL,
    NONE
}
