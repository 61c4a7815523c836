package me.torvilix.epos.event;

/**
 * Posted when the sales database should be copied to its backup.
 */
public class CopyDBEvent {
}
