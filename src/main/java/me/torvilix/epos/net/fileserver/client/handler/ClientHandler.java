/*
 * Receives a file sent over a Netty channel. A framed FilePacket announces the file's name, length
 * and MD5. Any bytes after it, whether in the same buffer or in later buffers without the magic
 * header, are appended to a file under the sync folder. All transfer state lives in static fields,
 * so every handler instance shares one transfer at a time. prepareReceive must run before content
 * arrives, and completion closes the stream and checks the MD5.
 */
package me.torvilix.epos.net.fileserver.client.handler;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.torvilix.epos.net.Constants;
import me.torvilix.epos.net.fileserver.codec.Codec;
import me.torvilix.epos.net.fileserver.protocol.FilePacket;
import me.torvilix.epos.net.fileserver.protocol.Packet;
import me.torvilix.epos.net.fileserver.protocol.PingPongPacket;
import me.torvilix.epos.net.fileserver.protocol.response.LoginResponsePacket;
import me.torvilix.epos.utils.FileUtils;

public class ClientHandler extends ChannelInboundHandlerAdapter {

	/**
	 * Expected byte count from the FilePacket; reaching it ends the transfer.
	 */
	static long fileLength;
	/**
	 * Bytes written so far; it is reset only by prepareReceive.
	 */
	static long readLength;
	static FileOutputStream outputStream;
	static String md5;
	static File file;

	public ClientHandler() {
		super();
	}

	public static void prepareReceive(FilePacket filePacket) {
		try {
			File dir = new File(Constants.SYNC_PATH);
			if (!dir.exists())
				dir.mkdir();
			outputStream = null;
			file = null;
			String filePath = Constants.SYNC_PATH + filePacket.getFile();
			File target = new File(filePath);
			// Canonical paths resolve any ".." segments. Appending the separator stops a sibling
			// folder whose name starts with the sync folder's name from passing as its child.
			String dirPath = dir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (!targetPath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
				// Caught below and only logged, which leaves file and outputStream null, so no
				// stream is open for the content that follows.
				throw new IOException("file outside sync folder: " + filePacket.getFile());
			}
			file = target;
			// Deleting first means the content is always written into an empty file.
			if (file.exists()) file.delete();
			fileLength = filePacket.getFilelen();
			md5 = filePacket.getMd5();
			readLength = 0L;
			outputStream = new FileOutputStream(file);
		}catch(Exception e) {
			Log.e(Constants.TAG, "prepare " + e.getMessage());
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			ByteBuf byteBuf = (ByteBuf) msg;
			// data without the packet magic header is raw file content
			if (byteBuf.getInt(0) != Codec.TYPE) {
				handleFileContent(byteBuf);
			} else {
				// header: magic (4) + command (1) + length (4)
				int dataLength = byteBuf.getInt(5);
				// Copies exactly one frame, because readBytes fills the new buffer to its
				// capacity. For example, dataLength 20 gives 29 bytes, and any trailing bytes stay
				// in byteBuf.
				ByteBuf packageBuffer = Unpooled.buffer(9 + dataLength);
				byteBuf.readBytes(packageBuffer);
				Packet packet = Codec.INSTANCE.decode(packageBuffer);
				packageBuffer.release();
				if (packet instanceof PingPongPacket) {
					Log.e(Constants.TAG, ((PingPongPacket) packet).getMsg());
				} else if (packet instanceof LoginResponsePacket) {
					Log.e(Constants.TAG, ((LoginResponsePacket) packet).getId());
				} else if (packet instanceof FilePacket) {
					prepareReceive((FilePacket) packet);
				}

				// Bytes after the frame in the same read are the start of the file content.
				if (byteBuf.readableBytes() > 0) {
					handleFileContent(byteBuf);
				}
			}
		}catch (Exception e) {
			Log.e(Constants.TAG, "receive error " + e.getMessage());
		} finally {
			// Released here on every path, so the callees must not keep the buffer.
			ReferenceCountUtil.release(msg);
		}
	}

	private void handleFileContent(ByteBuf byteBuf) {
		try {
			Log.e(Constants.TAG, "write file content " + byteBuf.readableBytes());
			// Counted before writing, so the total advances even if the write throws.
			readLength += byteBuf.readableBytes();
			writeToFile(byteBuf);
			sendComplete(readLength);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeToFile(ByteBuf byteBuf) throws IOException {
		byte[] content = new byte[byteBuf.readableBytes()];
		byteBuf.readBytes(content);
		outputStream.write(content);
	}

	// once the whole file is received, drop it if the md5 does not match
	private void sendComplete(long readLength) throws IOException {
		// Uses >= so an overshoot still ends the transfer; with fileLength 100, reads totalling
		// 100 or more trigger it.
		if (readLength >= fileLength) {
			try {
				outputStream.close();
				if (file != null) {
					String actualMD5 = FileUtils.getFileMD5ToString(file);
					Log.e(Constants.TAG, "got md5 " + actualMD5 + " expect " + md5);
					if (!actualMD5.equalsIgnoreCase(md5)) {
						if (file != null) {
							file.delete();
						}
					}
				}
				// Cleared whether or not the MD5 matched, while readLength keeps its value until
				// the next prepareReceive.
				file = null;
				md5 = "";
				fileLength = 0L;
			}catch(Exception e) {
				Log.e(Constants.TAG, "complete error " + e.getMessage());
			}
		}
	}
	
}
