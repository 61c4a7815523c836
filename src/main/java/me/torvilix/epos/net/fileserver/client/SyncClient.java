/*
 * Opens a Netty TCP connection to the configured server and, once connected, sends a login packet
 * naming this store and terminal. start builds the bootstrap, connects, then blocks the calling
 * thread until the channel closes. connect relies on bootstrap having been built first. The
 * pipeline's reconnect handler is given this client instance.
 */
package me.torvilix.epos.net.fileserver.client;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.net.Constants;
import me.torvilix.epos.net.fileserver.client.handler.ClientHandler;
import me.torvilix.epos.net.fileserver.client.handler.ReconnectHandler;
import me.torvilix.epos.net.fileserver.codec.EncodeHandler;
import me.torvilix.epos.net.fileserver.protocol.request.LoginPacket;

public class SyncClient {


	Bootstrap bootstrap = null;
	NioEventLoopGroup group = null;
	ChannelFuture channelFuture = null;
	/**
	 * Guards connect against overlapping attempts. It is set before connecting and cleared in the
	 * finally block, whether the attempt succeeds or fails.
	 */
	AtomicBoolean conncting = new AtomicBoolean(false);

	private void buildBootstrap() {
		try {
			bootstrap = new Bootstrap();
			// Each call creates a new event loop group and keeps it in group.
			bootstrap.group(group = new NioEventLoopGroup())
					.channel(NioSocketChannel.class)
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
					.option(ChannelOption.SO_KEEPALIVE, true)
					.option(ChannelOption.TCP_NODELAY, true)
					.handler(new ChannelInitializer<NioSocketChannel>() {
						@Override
						protected void initChannel(NioSocketChannel ch) throws Exception {
							ChannelPipeline pipeline = ch.pipeline();
							// Outbound writes start at the pipeline tail, so packets pass
							// EncodeHandler first and reach the socket as framed bytes.
							pipeline.addLast(new ReconnectHandler(SyncClient.this));
							pipeline.addLast(new ClientHandler());
							pipeline.addLast(new EncodeHandler());
						}
					});
		}catch(Exception e) {
			Log.e(Constants.TAG, "client error " + e.getMessage());
		}
	}


	public void start() {
		try {
			buildBootstrap();
			connect();
			// Blocks until the connection closes. Any exception, including one from a missing or
			// failed channelFuture, is only logged.
			channelFuture.channel().closeFuture().sync();
		}catch(Exception e) {
			Log.e(Constants.TAG, "SyncClient error " + e.getMessage());
		}
	}

	public void connect() {
		try {
			Log.e(Constants.TAG, "is connecting " + conncting.get());
			if (!conncting.get()) {
				conncting.set(true);
				// sync waits for the connect to finish and rethrows its failure, such as the 5000
				// ms connect timeout. The catch below logs it.
				channelFuture = bootstrap.connect(ePOSApplication.SERVER_IP, Constants.PORT).sync();
				if (channelFuture.isSuccess()) {
					Log.e(Constants.TAG, "server connected");
					joinCluster(channelFuture.channel());
				}
			}
		}catch(Exception e) {
			Log.e(Constants.TAG, "error "+e.getClass().toString()+" " + e.getMessage());
		}finally{
			conncting.set(false);
		}
	}

	private void joinCluster(Channel channel) throws InterruptedException {
		// The login id joins the store number and terminal id with a dash. For example, store 12
		// and terminal 3 give 12-3.
		channel.writeAndFlush(new LoginPacket(ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID));
	}


}
