package com.valrefen.upp.barcode;

/**
 * Barcode device of a UPP terminal, as its configuration reports it.
 */
public enum UppBarcodeDeviceType {
    NONE(0),
    RBA_LASER_SCANNER(1);

    private final int value;

    UppBarcodeDeviceType(int value) {
        this.value = value;
    }

    /**
     * Maps the configured raw value to its type; any other value means no barcode device.
     */
    public static UppBarcodeDeviceType get(int rawValue) {
        for (UppBarcodeDeviceType type : values()) {
            if (type.value == rawValue) {
                return type;
            }
        }
        // Never returns null; callers can compare against NONE directly.
        return NONE;
    }
}
