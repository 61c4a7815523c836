/*
 * Holds a zip path and a target folder, and extracts through ZipUtils.unzipFile when unzip is
 * called.
 */
package me.torvilix.epos.utils;

import java.io.File;

/**
 * Unzips one archive into a folder.
 */
public class DecompressFast {
	private String zipFile;
	private String location;

	public DecompressFast(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() {
		try {
			ZipUtils.unzipFile(new File(zipFile), new File(location));
		} catch (Exception e) {
			LogUtils.e("Decompress", "unzip " + e.getMessage());
		}
	}
}
