/*
 * A ping or pong message for the file sync; PingRequestHandler answers each one with "pong " put
 * before its text.
 */
package me.torvilix.epos.net.fileserver.protocol;

import me.torvilix.epos.net.fileserver.protocol.command.Command;

public class PingPongPacket extends Packet {
	private String msg;

	public PingPongPacket() {
	}

	public PingPongPacket(String msg) {
		this.msg = msg;
	}

	@Override
	public Byte getCommand() {
		return Command.PING_PONG_PACKET;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
