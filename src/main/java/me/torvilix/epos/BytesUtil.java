package me.torvilix.epos;

/**
 * The QR code command of the receipts (fixed module size, error level M).
 */
public class BytesUtil {

    public static byte[] getQrCodeCmd(String qrData) {
        // Every receipt QR code uses the same size and error level; only the data varies.
        return me.torvilix.epos.esc.BytesUtil.getPrintQRCode(qrData, 6, 1);
    }
}
