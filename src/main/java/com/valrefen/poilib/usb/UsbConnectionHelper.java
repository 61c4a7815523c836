package com.valrefen.poilib.usb;

/**
 * Runs the device filters in turn until one connects a device.
 */
public final class UsbConnectionHelper {

    private UsbConnectionHelper() {
    }

    /**
     * @return the result of the first filter that connected a device or asked for permission,
     * else the last result (FAILED when there are no filters)
     */
    public static UsbDeviceConnection findDevices(UsbDeviceFilter... filters) {
        UsbDeviceConnection result = UsbDeviceConnection.FAILED;
        for (UsbDeviceFilter filter : filters) {
            result = filter.findDevice();
            // ATTEMPTED also stops the search. A permission request is pending, so later filters
            // are not tried now.
            if (result == UsbDeviceConnection.CONNECTED || result == UsbDeviceConnection.ATTEMPTED) {
                return result;
            }
        }
        // This is the last filter's INVALID or FAILED. An earlier INVALID is overwritten by a
        // later FAILED.
        return result;
    }
}
