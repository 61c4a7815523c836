/*
 * Describes a file for the sync with three values: its name without the folder, its byte length
 * and its MD5 as a string.
 */
package me.torvilix.epos.net.fileserver.protocol;

import java.io.File;

import me.torvilix.epos.net.fileserver.protocol.command.Command;
import me.torvilix.epos.utils.FileUtils;

/**
 * Announces a file: its name, length and MD5; the raw content follows the packet.
 */
public class FilePacket extends Packet {
	private String file;
	private long filelen;
	private String md5;

	/**
	 * The JSON deserializer needs this constructor to build the packet before it fills the fields.
	 */
	public FilePacket() {
	}

	/**
	 * Length and MD5 are taken here, so the file must not change before its content is sent.
	 */
	public FilePacket(File f) {
		this.file = f.getName();
		this.filelen = f.length();
		this.md5 = FileUtils.getFileMD5ToString(f);
	}

	@Override
	public Byte getCommand() {
		return Command.FILE_PACKET;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public long getFilelen() {
		return filelen;
	}

	public void setFilelen(long filelen) {
		this.filelen = filelen;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
