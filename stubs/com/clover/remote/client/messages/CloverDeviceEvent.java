package com.clover.remote.client.messages;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): what the device shows while a transaction runs. */
public class CloverDeviceEvent {
    /**
     * The Clover SDK has more states.
     */
    public enum DeviceEventState { PROCESSING, APPROVED, DECLINED }

    private final String message;
    private final DeviceEventState eventState;

    public CloverDeviceEvent(DeviceEventState eventState, String message) {
        this.eventState = eventState;
        this.message = message;
    }

    public String getMessage() { return message; }
    public DeviceEventState getEventState() { return eventState; }
}
