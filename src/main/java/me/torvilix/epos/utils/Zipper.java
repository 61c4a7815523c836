package me.torvilix.epos.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Puts a list of files, each under its own name, into one zip file.
 */
public class Zipper {

	public static void zip(List<File> files, String zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File f : files) {
				// Entries take only the bare file name, so two files with the same name raise a
				// duplicate-entry ZipException.
				out.putNextEntry(new ZipEntry(f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					ZipUtils.copy(in, out);
				}
				out.closeEntry();
			}
		}
	}
}
