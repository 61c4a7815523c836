package me.torvilix.epos.hardware.jap;

import com.ingenicojp.pos.EventType;
import com.ingenicojp.pos.Tag;

import java.io.ByteArrayOutputStream;

/**
 * Builds the Lane5000 frames. A frame is: 0x01, the frame length (4 bytes), two zero bytes, the
 * event type (2 bytes, bytes 7-8), eight zero bytes, the data as tag (2) length (2) value records
 * from byte 17, then 0x03 and the XOR of bytes 1 up to the 0x03. Numbers are big-endian.
 */
public class CmdUtils {

    /**
     * 17 = 1 start byte + 4 length + 2 zero + 2 event + 8 zero. Records begin at this index.
     */
    public static final int HEADER = 17;

    /**
     * The amount is a 4-byte big-endian int in minor units.
     */
    public static byte[] getSalesByte(int amount) {
        return frame(EventType.AUTHORIZE_SALES, record(Tag.Amount, intBytes(amount)));
    }

    /**
     * The slip number is encoded with the platform's default charset.
     */
    public static byte[] getRefundByte(int amount, String slipNumber) {
        return frame(EventType.AUTHORIZE_REFUND, JapUtils.byteMerger(record(Tag.Amount, intBytes(amount)),
                record(Tag.SlipNumber, slipNumber.getBytes())));
    }

    public static byte[] getCancel() {
        return frame(EventType.CANCEL, new byte[0]);
    }

    public static byte[] getTicket() {
        return frame(EventType.REPRINT_TRANSACTION, new byte[0]);
    }

    public static byte[] getXZ(boolean isZ) {
        // The report type is one byte: 1 for Z, 0 for X.
        return frame(EventType.GET_REPORT, record(Tag.ReportType, new byte[]{(byte) (isZ ? 1 : 0)}));
    }

    /**
     * Tag and length get 2 bytes each, so a value longer than 65535 bytes would wrap its length.
     */
    public static byte[] record(Tag tag, byte[] value) {
        byte[] r = new byte[4 + value.length];
        r[0] = (byte) (tag.getValue() >> 8);
        r[1] = (byte) tag.getValue();
        r[2] = (byte) (value.length >> 8);
        r[3] = (byte) value.length;
        System.arraycopy(value, 0, r, 4, value.length);
        return r;
    }

    public static byte[] frame(EventType event, byte[] data) {
        // The length counts the whole frame, including the 0x03 and the check byte. For example, a
        // sale with one 8-byte record gives 17 + 8 + 2 = 27.
        int length = HEADER + data.length + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(intBytes(length), 0, 4);
        out.write(0);
        out.write(0);
        out.write(event.getValue() >> 8);
        out.write(event.getValue());
        out.write(new byte[8], 0, 8);
        out.write(data, 0, data.length);
        out.write(0x03);
        byte[] f = out.toByteArray();
        // The XOR covers index 1 through the 0x03 and is then appended.
        out.write(lrc(f, 1, f.length));
        return out.toByteArray();
    }

    /**
     * from is inclusive, to is exclusive; the result fits in one byte.
     */
    public static int lrc(byte[] b, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) x ^= b[i] & 0xff;
        return x;
    }

    /**
     * Big-endian: for example, 1000 gives 00 00 03 E8.
     */
    public static byte[] intBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
