/*
 * The server's reply to a LoginPacket, holding the node id copied from that request.
 */
package me.torvilix.epos.net.fileserver.protocol.response;

import me.torvilix.epos.net.fileserver.protocol.Packet;
import me.torvilix.epos.net.fileserver.protocol.command.Command;

public class LoginResponsePacket extends Packet {
	private String id;

	/**
	 * No-argument form for the JSON deserializer.
	 */
	public LoginResponsePacket() {
	}

	public LoginResponsePacket(String id) {
		this.id = id;
	}

	@Override
	public Byte getCommand() {
		return Command.LOGIN_PACKET_RESPONSE;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
