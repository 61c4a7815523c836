package com.valrefen.poilib;

/**
 * Descriptor that mostly differentiates type of card media.
 */
public enum FormFactor
{
    /**
     * Used when the device is not a consumer device and does not support insert.
     */
    UNKNOWN,
    CARD,
    DEVICE
}
