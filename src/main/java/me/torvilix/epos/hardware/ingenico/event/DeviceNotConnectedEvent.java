/*
 * Declares an empty class whose instances carry no data, so only their type matters.
 */
package me.torvilix.epos.hardware.ingenico.event;

public class DeviceNotConnectedEvent {
}
