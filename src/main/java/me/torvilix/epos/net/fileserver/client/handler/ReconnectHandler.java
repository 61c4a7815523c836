/*
 * Reconnects the sync client after its channel to the server closes: each drop starts a new thread
 * that waits five seconds and then calls SyncClient.connect.
 */
package me.torvilix.epos.net.fileserver.client.handler;

import android.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.TimeUnit;

import me.torvilix.epos.net.Constants;
import me.torvilix.epos.net.fileserver.client.SyncClient;

/**
 * When the link to the sync server drops, connects again after a short wait.
 */
public class ReconnectHandler extends ChannelInboundHandlerAdapter {
	private final SyncClient client;

	public ReconnectHandler(SyncClient client) {
		this.client = client;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		Log.e(Constants.TAG, "server link lost, reconnecting");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TimeUnit.SECONDS.sleep(5);
				} catch (InterruptedException e) {
					// If the thread is interrupted during the wait, it ends without reconnecting.
					return;
				}
				client.connect();
			}
		}).start();
		// Passes the event on, so later handlers in the pipeline also see the drop.
		super.channelInactive(ctx);
	}
}
