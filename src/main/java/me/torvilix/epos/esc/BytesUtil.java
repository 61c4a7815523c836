package me.torvilix.epos.esc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * ESC/POS position, barcode and QR code commands used by the ticket handlers.
 */
public class BytesUtil {

    /** ESC $ nL nH : absolute print position, in dots from the left margin. */
    public static byte[] setCusorPosition(int position) {
        // The position is sent low byte first, then high byte. For example, 300 dots becomes 0x2C
        // then 0x01.
        return new byte[]{0x1b, '$', (byte) (position & 0xff), (byte) ((position >> 8) & 0xff)};
    }

    /**
     * GS k : a one-dimensional barcode. symbology is the function A number (0 UPC-A ... 4 CODE39 ...
     * 6 CODABAR), height in dots, width the module width (2-6), textPosition where the readable
     * text goes (0 none, 1 above, 2 below, 3 both).
     */
    public static byte[] getPrintBarCode(String data, int symbology, int height, int width, int textPosition) {
        // US-ASCII turns any character outside ASCII into '?' before the length is counted.
        byte[] content = data.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Height, width and text position are sent before GS k because they apply to the next
        // barcode it prints.
        out.write(0x1d); out.write('h'); out.write(height);
        out.write(0x1d); out.write('w'); out.write(width);
        out.write(0x1d); out.write('H'); out.write(textPosition);
        // 65 plus the symbology picks the form that sends a length byte before the data instead of
        // ending it with NUL. For example, CODE39 (4) sends 69.
        out.write(0x1d); out.write('k'); out.write(65 + symbology); out.write(content.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /**
     * GS ( k : a QR code (model 2) of the given module size (1-16) and error correction level
     * (0 L, 1 M, 2 Q, 3 H), stored and printed.
     */
    public static byte[] getPrintQRCode(String code, int moduleSize, int errorLevel) {
        // UTF-8 keeps non-ASCII text, so lengths below count bytes, not characters.
        byte[] content = code.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // model 2
        writeQr(out, new byte[]{49, 65, 50, 0});
        // module size
        writeQr(out, new byte[]{49, 67, (byte) Math.max(1, Math.min(16, moduleSize))});
        // error correction level
        writeQr(out, new byte[]{49, 69, (byte) (48 + Math.max(0, Math.min(3, errorLevel)))});
        // store the data
        byte[] store = new byte[content.length + 3];
        // These are the ASCII bytes '1', 'P', '0': store the symbol data that follows.
        store[0] = 49; store[1] = 80; store[2] = 48;
        System.arraycopy(content, 0, store, 3, content.length);
        // The data has to be stored before the print function, which prints what is in the storage
        // area.
        writeQr(out, store);
        // print it
        writeQr(out, new byte[]{49, 81, 48});
        return out.toByteArray();
    }

    /**
     * Every QR function is GS ( k, then pL pH counting the body bytes, then the body.
     */
    private static void writeQr(ByteArrayOutputStream out, byte[] body) {
        out.write(0x1d); out.write('('); out.write('k');
        // The length goes low byte first. For example, 300 bytes of content gives a body of 303,
        // sent as 0x2F then 0x01.
        out.write(body.length & 0xff); out.write((body.length >> 8) & 0xff);
        out.write(body, 0, body.length);
    }
}
