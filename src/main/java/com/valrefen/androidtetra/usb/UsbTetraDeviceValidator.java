package com.valrefen.androidtetra.usb;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.usb.UsbDeviceInfo;
import com.valrefen.poilib.usb.UsbDeviceStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Sorts VID/PID pairs into supported serial Tetras, Tetras set to HID mode, and everything else.
 */
final class UsbTetraDeviceValidator implements com.valrefen.poilib.usb.UsbDeviceValidator {
    private final Set<UsbDeviceInfo> validDeviceIds = new HashSet<>();
    private final Set<UsbDeviceInfo> hidDeviceIds = new HashSet<>();
    private final Logger logger;

    /**
     * Instantiates the class with the known Tetra device IDs.
     * @param logger the message logger
     */
    UsbTetraDeviceValidator(Logger logger) {
        this(logger, (UsbDeviceInfo)null);
    }

    /**
     * Instantiates the class with the known Tetra device IDs and optional additional device Ids
     * @param logger the message logger
     * @param additionalDevices optional additional devices you wish to support
     */
    UsbTetraDeviceValidator(Logger logger, UsbDeviceInfo... additionalDevices) {
        if (additionalDevices != null) {
            // Extra IDs are added before the built-in ones. Duplicates collapse in the set, and a
            // null element from the single-null varargs call is stored as an entry.
            validDeviceIds.addAll(Arrays.asList(additionalDevices));
        }
        initializeDeviceIds();
        // The logger is wrapped in LogShim, and every later log call goes through the wrapper.
        this.logger = new LogShim(logger);
    }

    /**
     * Verifies if the given device is valid.
     * @param usbDevice info for the device already encountered from the system
     * @return VALID for a known serial device, INVALID for a device configured for HID, NOT_SUPPORTED otherwise
     */
    @Override
    public UsbDeviceStatus isValidUsbDevice(UsbDeviceInfo usbDevice) {
        // The serial list is checked first, so an ID present in both sets counts as VALID.
        if(!validDeviceIds.contains(usbDevice)) {
            if (hidDeviceIds.contains(usbDevice)) {
                logger.e("Tetra device invalidly configured for HID-USB!");
                return UsbDeviceStatus.INVALID;
            } else {
                // IDs are logged in decimal, so the VID 0x0B00 appears as 2816.
                logger.e(String.format(Locale.getDefault(), "VID: %d PID: %d is not a recognized Tetra device.", usbDevice.getVendorId(), usbDevice.getProductId()));
                return UsbDeviceStatus.NOT_SUPPORTED;
            }
        } else {
            return UsbDeviceStatus.VALID;
        }
    }

    /**
     * Adds Vendor & Product IDs corresponding to all known Tetra serial devices,
     * and the IDs of Tetra devices configured for HID.
     */
    private void initializeDeviceIds() {
        // All built-in IDs use this vendor except the single 0x079B entry below.
        final int NORMAL_TETRA_VID = 0x0B00;
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x84));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x81));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x56));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x82));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x83));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x53));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x52));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x60));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x61));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x62));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x57));
        validDeviceIds.add(new UsbDeviceInfo(0x079B, 0x28));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0xA2));

        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x96));
        validDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x99));
        // These product IDs are Tetras in HID mode. They are recognized only so the log can report
        // a misconfiguration; they are never usable.
        hidDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x71));
        hidDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x72));
        hidDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x73));
        hidDeviceIds.add(new UsbDeviceInfo(NORMAL_TETRA_VID, 0x74));
    }
}
