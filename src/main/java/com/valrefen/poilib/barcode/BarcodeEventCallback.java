/*
 * Single-method listener that receives a BarcodeData scan result.
 */
package com.valrefen.poilib.barcode;

@FunctionalInterface
public interface BarcodeEventCallback {
    void onDataReceived(BarcodeData data);
}
