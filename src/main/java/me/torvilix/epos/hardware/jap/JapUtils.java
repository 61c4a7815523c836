/*
 * Static helpers for packing, slicing, joining and printing raw byte buffers.
 */
package me.torvilix.epos.hardware.jap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.utils.LogUtils;

public class JapUtils
{
	/**
	 * Keeps the lowest four bytes, peeling them off with %256 and /256. On a big-endian platform
	 * the low byte lands in result[0], otherwise in result[3], so 258 gives {0,0,1,2} on
	 * little-endian hardware.
	 */
	public static byte[] longToBytes(long l) {
		byte[] result = new byte[4];
		if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
			for (int i = 0; i < 4; i++) {
				result[i] = u2b((int) (l % 256));
				l /= 256;
			}
		} else {
			for (int i = 3; i >= 0; i--) {
				result[i] = u2b((int) (l % 256));
				l /= 256;
			}
		}
		return result;
	}

	public static byte[] truncate(byte[] org, int starPos, int n) {
		// When the source is shorter than n, the same array is returned rather than a copy.
		if (org.length < n) {
			return org;
		}
		byte[] n_byte = new byte[n];
		System.arraycopy(org, starPos, n_byte, 0, n);
		return n_byte;
	}

	public static byte[] byteMerger(byte[]... bytes) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		for (byte[] tempdata:bytes) {
			try {
				byteArrayOutputStream.write(tempdata);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return byteArrayOutputStream.toByteArray();
	}

	// big-endian: first byte is the most significant
	public static int byteToInt(byte[] bytes) {
		int addr = 0;
		for(int i=0; i<bytes.length;i++){
			// Masking with 0xFF stops sign extension, so {0x01,0x02} gives 258.
			addr = addr << 8 | bytes[i] & 0xFF;
		}
		return addr;
	}

	/**
	 * Maps 0..255 to a signed byte; for example, 200 becomes -56.
	 */
	public static byte u2b(int i) {
		if(i>127){
			return (byte) (i-256);
		}else{
			return (byte) i;
		}
	}
	
	public static void debugByte(String message ,byte[] content)
	{
		String ss = "DEBUG "+message+" ";
		for(int i=0;i<content.length;i++){
			int h = (int)content[i];
			if(h<0) h = 256 + h;
			ss += "(0x"+StringUtil.rightAdjust(Integer.toHexString(h),2,"0")+")";
		}
	}	
	/**
	 * Each byte is shown unsigned as hex inside (0x..) groups, so -1 shows as ff, and the line
	 * goes to LogUtils.e with msg as the first argument.
	 */
	public static void debugByte(String msg, String message ,byte[] content)
	{
		String ss = "DEBUG "+message+" ";
		for(int i=0;i<content.length;i++){
			int h = (int)content[i];
			if(h<0) h = 256 + h;
			ss += "(0x"+StringUtil.rightAdjust(Integer.toHexString(h),2,"0")+")";
		}
		LogUtils.e(msg,ss);
	}
	
}
