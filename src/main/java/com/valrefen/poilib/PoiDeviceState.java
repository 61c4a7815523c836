package com.valrefen.poilib;

public enum PoiDeviceState {
    /** The PoiDevice is open and ready for use. */
    OPEN,
    /** The PoiDevice is closed (either permanently or as a result of an error). */
    CLOSED,
    /** The PoiDevice is busy performing an action. */
    BUSY,
}
