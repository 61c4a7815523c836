/*
 * Netty outbound encoder that logs each message's class and writes the message into the buffer
 * through Codec's shared instance. It holds no per-channel state, so one instance can be shared. A
 * message that is not a Packet fails the cast.
 */
package me.torvilix.epos.net.fileserver.codec;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import me.torvilix.epos.net.Constants;
import me.torvilix.epos.net.fileserver.protocol.Packet;

@ChannelHandler.Sharable
public class EncodeHandler extends MessageToByteEncoder {

	@Override
	protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf byteBuf) throws Exception {
		Log.e(Constants.TAG, "encode " + msg.getClass().toString());
		Codec.INSTANCE.encode(byteBuf, (Packet) msg);
	}
}
