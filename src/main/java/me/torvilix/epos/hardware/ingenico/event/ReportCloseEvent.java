/*
 * Empty class; the card response handler posts an instance on the default EventBus after handling
 * a REPORT receipt.
 */
package me.torvilix.epos.hardware.ingenico.event;

public class ReportCloseEvent {
}
