package me.torvilix.epos.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Text sent between terminals: gzip packs it into Base64 text, ungzip unpacks it.
 */
public class ZipString {
	public static String gzip(String s) {
		if (s == null || s.length() == 0)
			return s;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(s.getBytes(StandardCharsets.UTF_8));
			gz.close();
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtils.e("ZipString", "gzip " + e);
			return s;
		}
	}

	public static String ungzip(String s) {
		if (s == null || s.length() == 0)
			return s;
		try {
			GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = gz.read(buf)) > 0)
				bos.write(buf, 0, n);
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtils.e("ZipString", "ungzip " + e);
			return s;
		}
	}
}
