package com.valrefen.androidtetra.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.usb.UsbDeviceInfo;
import com.valrefen.poilib.usb.UsbDeviceStatus;

/**
 * Legacy boolean adapter over UsbTetraDeviceValidator. The context and XML resource ID are not
 * used.
 */
@Deprecated
public class UsbXmlResourceDeviceValidator implements UsbDeviceValidator {
    private final UsbTetraDeviceValidator validator;

    /**
     * Instantiates the class with the known Tetra device IDs.
     * @param context an Android application context
     * @param vidPidXmlId an XML resource ID (ignored)
     */
    @Deprecated
    public UsbXmlResourceDeviceValidator(Context context, int vidPidXmlId) {
        // Passes a null logger straight to UsbTetraDeviceValidator, which wraps it in LogShim.
        this(context, vidPidXmlId, null);
    }

    /**
     * Instantiates the class with the known Tetra device IDs.
     * @param context an Android application context
     * @param vidPidXmlId an XML resource ID (ignored)
     * @param logger the message logger
     */
    @Deprecated
    public UsbXmlResourceDeviceValidator(Context context, int vidPidXmlId, Logger logger) {
        validator = new UsbTetraDeviceValidator(logger);
    }

    /**
     * Verifies if the given device is valid.
     * @param usbDevice A UsbDevice corresponding to a device already encountered from the system
     * @return true if the device is valid, false otherwise
     */
    @Override
    public boolean isValidUsbDevice(UsbDevice usbDevice) {
        // INVALID (HID-configured) and NOT_SUPPORTED both map to false here. Only VALID returns
        // true.
        return validator.isValidUsbDevice(new UsbDeviceInfo(usbDevice.getVendorId(), usbDevice.getProductId())) == UsbDeviceStatus.VALID;
    }
}
