/*
 * Runs a Netty TCP server on the shared port. When a CopyDBEvent arrives, it pushes a zipped copy
 * of the sales database to every joined node. start registers with EventBus, creates a
 * single-thread executor, binds, and then blocks until the server channel closes. Each event
 * queues a task on that executor, so zipping and sending happen one at a time off the main thread.
 * The syncing flag lets a queued task skip its run while a send is in progress. Node channels are
 * read from SessionUtil's map.
 */
package me.torvilix.epos.net.fileserver.server;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.DefaultFileRegion;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.event.CopyDBEvent;
import me.torvilix.epos.net.Constants;
import me.torvilix.epos.net.fileserver.codec.DecodeHandler;
import me.torvilix.epos.net.fileserver.codec.EncodeHandler;
import me.torvilix.epos.net.fileserver.protocol.FilePacket;
import me.torvilix.epos.net.fileserver.server.handler.JoinClusterRequestHandler;
import me.torvilix.epos.net.fileserver.server.handler.PingRequestHandler;
import me.torvilix.epos.net.fileserver.util.SessionUtil;
import me.torvilix.epos.utils.ZipUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncServer {

	public String SYNC_PATH = "/sdcard/r10sync/";
	public String SALE_FILE = "sale.zip";

	/**
	 * True only while syncSale is looping over nodes. Queued tasks check it before zipping.
	 */
	private final AtomicBoolean syncing = new AtomicBoolean(false);

	/**
	 * Milliseconds that syncSale waits for each node's file transfer before moving on to the next
	 * node.
	 */
	public long TWENTY_SECONDS = 20000L;
	private ExecutorService mExecutorService;
	private DateFormat DF = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-SSS");


	public void start() {
		NioEventLoopGroup bossGroup = new NioEventLoopGroup();
		NioEventLoopGroup workerGroup = new NioEventLoopGroup();

		try {

			// Events are only handled after start has been called, because registration happens
			// here.
			EventBus.getDefault().register(this);
			mExecutorService = Executors.newSingleThreadExecutor();

			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.option(ChannelOption.SO_BACKLOG, 1024)
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_KEEPALIVE, true)
					.childOption(ChannelOption.SO_KEEPALIVE, true)
					.childHandler(new ChannelInitializer<NioSocketChannel>() {
						@Override
						protected void initChannel(NioSocketChannel ch) throws Exception {
							ChannelPipeline pipeline = ch.pipeline();
							// Inbound bytes are decoded into packets before the join and ping
							// handlers see them.
							pipeline.addLast(new DecodeHandler());
							pipeline.addLast(new EncodeHandler());
							pipeline.addLast(new JoinClusterRequestHandler());
							pipeline.addLast(new PingRequestHandler());
						}
					});
			ChannelFuture future = bootstrap.bind(Constants.PORT).sync();
			if (future.isSuccess()) {
				Log.e(Constants.TAG, "BIND SUCCESS");
			} else {
				Log.e(Constants.TAG, "BIND FAILED");
			}
			// Blocks the calling thread for the server's whole lifetime. Afterwards, the finally
			// block shuts down both groups.
			future.channel().closeFuture().sync();
			Log.e(Constants.TAG, "Server exit");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally{
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSyncEvent(CopyDBEvent event){
		// The main-thread subscriber only hands work to the executor thread, so zipping and
		// network writes stay off the main thread.
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try{
					if (!syncing.get()) {
						syncSale(zipSales());
					}
				}catch(Exception e) {
					Log.e(Constants.TAG, "need sync error " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Rebuilds sale.zip from the sales database file and returns its name. Returns an empty string
	 * when zipping throws IOException.
	 */
	public String zipSales() {
		try {
			File dir = new File(Constants.SYNC_PATH);
			if (!dir.exists())
				dir.mkdir();
			String filename = SALE_FILE;
			File zip = new File(Constants.SYNC_PATH  + filename);
			// Any older archive is deleted first, so the zip is written to a fresh file.
			if (zip.exists()) {
				zip.delete();
			}
			ZipUtils.zipFile(new File("/sdcard/wellpos-sales.db"), zip);
			return filename;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	// sends the file packet header, then the raw file content, to every joined node
	public void syncSale(String filename) {
		Map<String, Channel> map = SessionUtil.getNodeIdChannelMap();
		Log.e(Constants.TAG, "size "+map.size());
		// With no joined nodes, nothing is sent and syncing stays false.
		if (map.size() > 0) {
			File file = new File(Constants.SYNC_PATH + filename);
			long start = System.currentTimeMillis();
			Log.e(Constants.TAG, "sync started");
			syncing.set(true);
			FilePacket filePacket = new FilePacket(file);
			for (Map.Entry<String, Channel> entry : map.entrySet()) {
				try {
					Channel channel = entry.getValue();
					// sync waits until the encoded FilePacket is written, so each node receives
					// the header before the content.
					channel.writeAndFlush(filePacket).sync();
					DefaultFileRegion defaultFileRegion = new DefaultFileRegion(file, 0, file.length());
					// Writing from the first context bypasses the encoder, so the file region goes
					// out as raw bytes. await gives up after twenty seconds and does not throw,
					// and the loop then moves on to the next node.
					channel.pipeline().firstContext().writeAndFlush(defaultFileRegion).await(TWENTY_SECONDS);
				} catch (Exception e) {
					Log.e(Constants.TAG, "sync error " + e.getMessage());
				}
			}
			// Elapsed time is logged in whole seconds. For example, 2500 ms is logged as 2.
			Log.e(Constants.TAG, "sync finished " + (System.currentTimeMillis() - start) / 1000L);
			syncing.set(false);
		}
	}

}
