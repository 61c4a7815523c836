/*
 * Frames Packet objects for the wire and back. Each frame is a 4-byte TYPE marker, a 1-byte
 * command, a 4-byte body length, then the serialized body. On decode, the command byte selects the
 * Packet class to deserialize into. That lookup uses a map filled once by the private constructor
 * of the single shared INSTANCE.
 */
package me.torvilix.epos.net.fileserver.codec;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import me.torvilix.epos.net.fileserver.protocol.FilePacket;
import me.torvilix.epos.net.fileserver.protocol.Packet;
import me.torvilix.epos.net.fileserver.protocol.PingPongPacket;
import me.torvilix.epos.net.fileserver.protocol.command.Command;
import me.torvilix.epos.net.fileserver.protocol.request.LoginPacket;
import me.torvilix.epos.net.fileserver.protocol.response.LoginResponsePacket;
import me.torvilix.epos.net.fileserver.protocol.serilizer.Serilizer;

public class Codec {

	/**
	 * Written at the start of every frame. decode reads it but never compares it.
	 */
	public static final int TYPE = 0x12345678;

	private final Map<Byte, Class<? extends Packet>> packetTypeMap = new HashMap<>();

	public static Codec INSTANCE = new Codec();

	private Codec() {
		packetTypeMap.put(Command.FILE_PACKET, FilePacket.class);
		packetTypeMap.put(Command.LOGIN_PACKET_REQUEST, LoginPacket.class);
		packetTypeMap.put(Command.LOGIN_PACKET_RESPONSE, LoginResponsePacket.class);
		packetTypeMap.put(Command.PING_PONG_PACKET, PingPongPacket.class);
	}

	public void encode(ByteBuf byteBuf, Packet packet) {
		byte[] bytes = Serilizer.DEFAULT.serilize(packet);
		byteBuf.writeInt(TYPE);
		byteBuf.writeByte(packet.getCommand());
		// For example, a 30-byte body gives a 39-byte frame: 4 + 1 + 4 + 30.
		byteBuf.writeInt(bytes.length);
		byteBuf.writeBytes(bytes);
	}

	public Packet decode(ByteBuf byteBuf) {
		// Assumes the whole frame is already readable. readBytes throws if fewer than length bytes
		// remain.
		byteBuf.readInt();
		Byte command = byteBuf.readByte();
		int length = byteBuf.readInt();

		byte[] bytes = new byte[length];
		byteBuf.readBytes(bytes);

		Class<? extends Packet> requestType = getRequestType(command);

		// An unknown command byte ends decoding with a NullPointerException, after the body bytes
		// have already been consumed.
		if (requestType == null) {
			throw new NullPointerException("解析失败，没有该类型的数据包");
		}

		return Serilizer.DEFAULT.deSerilize(bytes, requestType);
	}

	private Class<? extends Packet> getRequestType(Byte command) {
		return packetTypeMap.get(command);
	}
}
