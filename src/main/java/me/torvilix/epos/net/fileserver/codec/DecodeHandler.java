/*
 * Turns inbound bytes into Packet objects with the shared Codec, emitting one packet per decode
 * call.
 */
package me.torvilix.epos.net.fileserver.codec;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import me.torvilix.epos.net.Constants;
import me.torvilix.epos.net.fileserver.protocol.Packet;

public class DecodeHandler extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		int startIndex = in.readerIndex();
		try {
			Log.e(Constants.TAG, "before decode " + in.readableBytes());
			Packet packet = Codec.INSTANCE.decode(in);
			Log.e(Constants.TAG, "decode " + packet.getClass());
			out.add(packet);
		}catch (Exception e) {
			// An IndexOutOfBoundsException means a frame is incomplete. Rewinding lets
			// ByteToMessageDecoder retry once more bytes arrive, while other errors leave the
			// consumed bytes consumed.
			if (e instanceof IndexOutOfBoundsException) in.readerIndex(startIndex);
			Log.e(Constants.TAG, "decode error " + e.getMessage());
		}
	}
}
