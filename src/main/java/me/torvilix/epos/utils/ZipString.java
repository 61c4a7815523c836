/*
 * Turns a string into gzip-compressed UTF-8 bytes encoded as Base64 text, and back again. Both
 * directions return null or empty input unchanged.
 */
package me.torvilix.epos.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs a string for the socket between terminals: gzip, then Base64 text (and back).
 */
public class ZipString {

	public static String gzip(String primStr) {
		if (primStr == null || primStr.length() == 0) {
			return primStr;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is closed before toByteArray is called, which writes the gzip trailer;
		// reading out inside the block would give an incomplete stream.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(primStr.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	public static String ungzip(String compressedStr) {
		if (compressedStr == null || compressedStr.length() == 0) {
			return compressedStr;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Input that is not valid Base64 makes decode throw IllegalArgumentException, which this
		// catch does not cover.
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compressedStr)))) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Corrupt gzip data yields null, unlike empty input, which comes back as it was.
			return null;
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
