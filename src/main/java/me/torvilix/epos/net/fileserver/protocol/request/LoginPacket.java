/*
 * Carries the node id that JoinClusterRequestHandler binds to the sending channel and echoes back
 * in a LoginResponsePacket.
 */
package me.torvilix.epos.net.fileserver.protocol.request;

import me.torvilix.epos.net.fileserver.protocol.Packet;
import me.torvilix.epos.net.fileserver.protocol.command.Command;

/**
 * A node joins the sync cluster under its id (store-terminal).
 */
public class LoginPacket extends Packet {
	private String id;

	/**
	 * The JSON deserializer needs this no-argument constructor.
	 */
	public LoginPacket() {
	}

	public LoginPacket(String id) {
		this.id = id;
	}

	@Override
	public Byte getCommand() {
		return Command.LOGIN_PACKET_REQUEST;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
