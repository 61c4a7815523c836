/*
 * Capability interface that lets a device driver accept a barcode-scan callback.
 */
package com.valrefen.poilib.barcode;

public interface BarcodeScannerDriver {

    void registerBarcodeCallback(BarcodeEventCallback callback);

}
