/*
 * Keeps SessionUtil in step with the connected nodes. A login binds the node id to its channel and
 * answers with the same id, and a closed channel removes its binding.
 */
package me.torvilix.epos.net.fileserver.server.handler;

import android.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import me.torvilix.epos.net.Constants;
import me.torvilix.epos.net.fileserver.protocol.request.LoginPacket;
import me.torvilix.epos.net.fileserver.protocol.response.LoginResponsePacket;
import me.torvilix.epos.net.fileserver.util.SessionUtil;

/**
 * A node logs in: it is kept for the next sync and gets its id back.
 */
public class JoinClusterRequestHandler extends SimpleChannelInboundHandler<LoginPacket> {

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, LoginPacket msg) {
		Log.e(Constants.TAG, "node joined " + msg.getId());
		// A second login under the same id replaces the earlier channel in the map.
		SessionUtil.bindSession(msg.getId(), ctx.channel());
		ctx.channel().writeAndFlush(new LoginResponsePacket(msg.getId()));
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		SessionUtil.unBindSession(ctx.channel());
		super.channelInactive(ctx);
	}
}
