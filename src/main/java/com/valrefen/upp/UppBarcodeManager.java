/*
 * Recognises barcode messages from the device, decodes their payload and passes it to the callback
 * that was set most recently. consumesBarcodeEvent is the entry point: it claims every BARCODE_GET
 * message, checks the two-byte prefix, and hands the scanner, positioned just after it, to
 * parseBarcodeData. That method reads a status byte and, on success, a symbology code and the
 * payload. Failures are logged through the context's logger rather than thrown.
 */
package com.valrefen.upp;

import com.valrefen.poilib.barcode.BarcodeData;
import com.valrefen.poilib.barcode.BarcodeEventCallback;
import com.valrefen.poilib.barcode.BarcodeSymbology;
import com.valrefen.poilib.util.Base64;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.barcode.UppBarcodeStatusCode;
import com.valrefen.upp.barcode.UppBarcodeSymbology;

/**
 * Routes barcode data from UPP messages to the registered callback.
 */
class UppBarcodeManager {
    private static final byte[] BARCODE_DATA_READ = new byte[] {
            0x30,
            0x39
    };
    /**
     * Null until setCallback is called; barcode data that arrives before then is logged and
     * dropped.
     */
    private BarcodeEventCallback callback;
    private final UppContext context;

    public UppBarcodeManager(UppContext context) {
        this.context = context;
    }

    public void setCallback(BarcodeEventCallback callback) {
        this.callback = callback;
    }

    public boolean consumesBarcodeEvent(UppMessage message) {
        // Returns true for every BARCODE_GET, even when the prefix differs, the status is an error
        // or parsing throws, so callers treat it as handled. Messages with any other id return
        // false and are not inspected.
        if(message.getId() == UppMessageId.BARCODE_GET) {
            try {
                ImmutableByteBuffer data = message.getData();
                ByteScanner bs = new ByteScanner(data, UppConstants.UPP_CHARSET);
                // Only messages starting with "09" carry barcode data.
                if(bs.readBytes(2).equalsBytes(BARCODE_DATA_READ)) {
                    BarcodeData barcodeData = parseBarcodeData(bs);
                    if(barcodeData != null) {
                        if (callback != null) {
                            callback.onDataReceived(barcodeData);
                        } else {
                            context.getLogger().e("Barcode data was received without a BarcodeDataCallback set!");
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Parsing errors are logged and not rethrown; the message is still consumed.
                context.getLogger().e(ex.getMessage(), ex);
            }
            return true;
        }
        return false;
    }

    private BarcodeData parseBarcodeData(ByteScanner scanner) {
        // The status is the byte right after the prefix. On success the rest of the message is two
        // skipped characters, a two-digit symbology number and the payload running to the end.
        UppBarcodeStatusCode statusCode = UppBarcodeStatusCode.get(scanner.readByte());
        switch(statusCode) {
            case NO_ERROR_ENCRYPTED: {
                // Skip the two-character variable block
                scanner.readString(2);
                BarcodeSymbology symbology = UppBarcodeSymbology.getValue(scanner.readInt(2));
                String barcodeData = scanner.readRestAsString();
                // Encrypted payloads are passed on as read, with the flag set to true.
                return new BarcodeData(symbology, barcodeData, true);
            }
            case NO_ERROR_UNENCRYPTED: {
                // Skip the two-character variable block
                scanner.readString(2);
                BarcodeSymbology symbology = UppBarcodeSymbology.getValue(scanner.readInt(2));
                String base64BarcodeData = scanner.readRestAsString();
                // Base64-decoded with flags 0, then turned into a String with the platform default
                // charset rather than UPP_CHARSET.
                String barcodeData = new String(Base64.decode(base64BarcodeData, 0));
                return new BarcodeData(symbology, barcodeData, false);
            }
            // Any other status returns null, so the caller makes no callback.
            default:
                context.getLogger().e("Barcode error: " + statusCode);
                return null;
        }
    }
}
