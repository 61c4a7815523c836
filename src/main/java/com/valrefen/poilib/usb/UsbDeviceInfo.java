package com.valrefen.poilib.usb;

/**
 * The vendor and product id of a USB device; two infos with the same ids are equal.
 */
public final class UsbDeviceInfo {
    private final int vendorId;
    private final int productId;

    public UsbDeviceInfo(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UsbDeviceInfo && ((UsbDeviceInfo) o).vendorId == vendorId
                && ((UsbDeviceInfo) o).productId == productId;
    }

    @Override
    public int hashCode() {
        return vendorId * 31 + productId;
    }
}
