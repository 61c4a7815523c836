/*
 * Copies an input stream into a UTF-8 string or into a file, reading 4 KB at a time.
 */
package com.valrefen.network.freeway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Utility methods for stream and file IO
 */
public final class IoUtil {

	private static final int BUFFER_SIZE = 4 * 1024;

	public static String toString(InputStream stream) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;

		while (-1 != (count = stream.read(buffer))) {
			byteStream.write(buffer, 0, count);
		}

		// Closes the caller's stream on success; toFile leaves its input stream open.
		stream.close();
		// Decoding happens only after all bytes are collected, so a multi-byte character split
		// across two reads stays intact.
		return byteStream.toString(StandardCharsets.UTF_8.name());
	}

	public static void toFile(InputStream stream, File file) throws IOException {
		FileOutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;

			while (-1 != (count = stream.read(buffer))) output.write(buffer, 0, count);

			output.flush();
			// Forces the written bytes to the storage device before the file is closed.
			output.getFD().sync();
		} finally {
			output.close();
		}
	}
}
