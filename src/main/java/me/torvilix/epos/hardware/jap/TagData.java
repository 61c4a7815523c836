/*
 * Holds one decoded record's tag and raw value bytes, with helpers that read the value as a
 * number, read it as text or write it to the debug log.
 */
package me.torvilix.epos.hardware.jap;

import com.ingenicojp.pos.Tag;

import me.torvilix.epos.utils.LogUtils;

/**
 * One tag-length-value record of a Lane5000 frame.
 */
public class TagData {
    public Tag tag;
    public byte[] data;

    public TagData(Tag tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    public int getInt() {
        return JapUtils.byteToInt(data);
    }

    /**
     * Decodes with the platform default charset.
     */
    public String getString() {
        return new String(data);
    }

    public void debug() {
        JapUtils.debugByte("JAPCARD", String.valueOf(tag), data);
    }
}
