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
 * Packs a list of files, side by side, into one zip.
 */
public class Zipper {
	public static boolean zip(List<File> files, String zipFile) {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File f : files) {
				zos.putNextEntry(new ZipEntry(f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					ZipUtils.copy(in, zos);
				}
				zos.closeEntry();
			}
			return true;
		} catch (IOException e) {
			LogUtils.e("Zipper", "zip " + zipFile + ": " + e);
			return false;
		}
	}
}
