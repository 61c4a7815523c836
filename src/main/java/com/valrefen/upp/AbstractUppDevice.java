/*
 * Base device that reports its capabilities through one PoiDeviceFeatures object, whose answers
 * come directly from mutable flags on the device. The updateSupports methods change these flags.
 * Because the inner class reads the outer fields on every call, a change is visible through a
 * features object that was already handed out. Every flag starts false, and manual entry is always
 * reported as supported.
 */
package com.valrefen.upp;

import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.properties.PoiDeviceFeatures;

public abstract class AbstractUppDevice implements PoiDevice {
    /**
     * One instance per device, returned by every getFeatures call.
     */
    private final UppDeviceFeatures FEATURES = new UppDeviceFeatures();

    private boolean supportsBarcodeScanning = false;
    private boolean supportsVasReads = false;
    private boolean supportsLineItems = false;
    private boolean supportsPosAidSelection = false;
    private boolean supportsSignatureCapture = false;
    private boolean supportsUTF8Encoding = false;

    @Override
    public PoiDeviceFeatures getFeatures() {
        return FEATURES;
    }

    public void updateSupportsBarcodeScanning(boolean supportsBarcodeScanning) {
        this.supportsBarcodeScanning = supportsBarcodeScanning;
    }

    public void updateSupportsVasReads(boolean supportsVasReads) {
        this.supportsVasReads = supportsVasReads;
    }

    public void updateSupportsLineItems(boolean supportsLineItems) {
        this.supportsLineItems = supportsLineItems;
    }

    public void updateSupportsPosAidSelection(boolean supportsPosAidSelection) {
        this.supportsPosAidSelection = supportsPosAidSelection;
    }

    public void updateSupportsSignatureCapture(boolean supportsSignatureCapture) {
        this.supportsSignatureCapture = supportsSignatureCapture;
    }

    public void updateSupportsUTF8Encoding(boolean supportsUTF8Encoding) {
        this.supportsUTF8Encoding = supportsUTF8Encoding;
    }

    /**
     * Non-static, so each method reads the enclosing device's current flag rather than a copy.
     */
    private final class UppDeviceFeatures extends PoiDeviceFeatures {
        @Override
        public boolean supportsBarcodeScanning() {
            return supportsBarcodeScanning;
        }

        @Override
        public boolean supportsVasReads() {
            return supportsVasReads;
        }

        @Override
        public boolean supportsLineItems() {
            return supportsLineItems;
        }

        @Override
        public boolean supportsPosAidSelection() {
            return supportsPosAidSelection;
        }

        @Override
        public boolean supportsSignatureCapture() {
            return supportsSignatureCapture;
        }

        @Override
        public boolean supportsUTF8Encoding() {
            return supportsUTF8Encoding;
        }

        @Override
        public boolean supportsManualEntry() {
            // Hard-coded; no update method controls this answer.
            return true;
        }
    }
}
