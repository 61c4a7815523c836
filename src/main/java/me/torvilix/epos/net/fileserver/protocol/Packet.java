package me.torvilix.epos.net.fileserver.protocol;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A packet of the file sync; its command byte tells the codec which class to decode.
 */
public abstract class Packet {
	/**
	 * Kept out of the JSON body; the codec carries the command byte separately.
	 */
	@JSONField(serialize = false)
	public abstract Byte getCommand();
}
