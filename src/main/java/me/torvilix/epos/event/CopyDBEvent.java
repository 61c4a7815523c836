package me.torvilix.epos.event;

/**
 * Posted after the server saved an order: the sync server sends the sales database to the nodes.
 */
public class CopyDBEvent {
}
