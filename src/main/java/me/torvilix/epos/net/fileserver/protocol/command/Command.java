/*
 * Command bytes of the packet classes; each value must stay unique.
 */
package me.torvilix.epos.net.fileserver.protocol.command;

public interface Command {
	Byte FILE_PACKET = 1;
	Byte LOGIN_PACKET_REQUEST = 2;
	Byte LOGIN_PACKET_RESPONSE = 3;
	Byte PING_PONG_PACKET = 4;
}
