/*
 * Decodes the bytes read from the Lane5000 into one TagResult per valid frame, in arrival order.
 * parse walks the buffer frame by frame, checks each end byte and check byte with CmdUtils.lrc,
 * and collects the frame's records as TagData. The two lookups map a numeric code to an enum
 * constant by its declaration position.
 */
package me.torvilix.epos.hardware.jap;

import com.ingenicojp.pos.EventType;
import com.ingenicojp.pos.NotificationType;
import com.ingenicojp.pos.ResultCodeExtended;
import com.ingenicojp.pos.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits what the Lane5000 sent into frames (see CmdUtils) and their records. Bytes before a
 * frame start, frames with a bad check byte and records of unknown tags are skipped.
 */
public class ResultParser {

    public static List<TagResult> parse(byte[] buffer) {
        List<TagResult> results = new ArrayList<>();
        int pos = 0;
        // At least 19 bytes (17 of header, the 0x03 and the check byte) must remain for a frame to
        // fit.
        while (pos + CmdUtils.HEADER + 2 <= buffer.length) {
            if (buffer[pos] != 0x01) {
                pos++;
                continue;
            }
            int length = JapUtils.byteToInt(Arrays.copyOfRange(buffer, pos + 1, pos + 5));
            // A length that is too small, or that runs past the buffer's end, stops the whole
            // parse, so a frame cut off at the end is dropped along with anything after it.
            if (length < CmdUtils.HEADER + 2 || pos + length > buffer.length) break;
            byte[] frame = Arrays.copyOfRange(buffer, pos, pos + length);
            pos += length;
            // pos already points past this frame, so a bad frame is simply skipped. The check XORs
            // bytes 1 up to and including the 0x03, the same span CmdUtils.frame uses.
            if (frame[length - 2] != 0x03 || CmdUtils.lrc(frame, 1, length - 1) != (frame[length - 1] & 0xff)) {
                continue;
            }
            TagResult result = new TagResult();
            result.eventType = EventType.of(JapUtils.byteToInt(Arrays.copyOfRange(frame, 7, 9)));
            int p = CmdUtils.HEADER;
            while (p + 4 <= length - 2) {
                int tag = JapUtils.byteToInt(Arrays.copyOfRange(frame, p, p + 2));
                int len = JapUtils.byteToInt(Arrays.copyOfRange(frame, p + 2, p + 4));
                // A record that claims more bytes than remain before the 0x03 ends this frame's
                // records.
                if (p + 4 + len > length - 2) break;
                Tag t = Tag.of(tag);
                if (t != null) {
                    result.datas.add(new TagData(t, Arrays.copyOfRange(frame, p + 4, p + 4 + len)));
                }
                p += 4 + len;
            }
            results.add(result);
        }
        return results;
    }

    public static NotificationType getNotificationType(int code) {
        NotificationType[] all = NotificationType.values();
        // The code is used as an enum ordinal, so 2 picks the third constant; a negative or too
        // large code gives UNKNOWN.
        return code >= 0 && code < all.length ? all[code] : NotificationType.UNKNOWN;
    }

    public static ResultCodeExtended getResultCodeExtended(int code) {
        ResultCodeExtended[] all = ResultCodeExtended.values();
        return code >= 0 && code < all.length ? all[code] : ResultCodeExtended.UNKNOWN_ERROR;
    }
}
