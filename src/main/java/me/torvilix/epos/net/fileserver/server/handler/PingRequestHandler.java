/*
 * Replies on the same channel with a new packet whose text is "pong " followed by the ping's text,
 * for example "pong 5" for "5".
 */
package me.torvilix.epos.net.fileserver.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import me.torvilix.epos.net.fileserver.protocol.PingPongPacket;

/**
 * Answers a ping with a pong.
 */
public class PingRequestHandler extends SimpleChannelInboundHandler<PingPongPacket> {

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, PingPongPacket msg) {
		ctx.channel().writeAndFlush(new PingPongPacket("pong " + msg.getMsg()));
	}
}
