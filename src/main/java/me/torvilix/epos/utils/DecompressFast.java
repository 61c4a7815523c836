package me.torvilix.epos.utils;

import java.io.File;

/**
 * Unzips a downloaded archive into the output folder.
 */
public class DecompressFast {
	private final String zipFile;
	private final String location;

	public DecompressFast(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public boolean unzip() {
		return ZipUtils.unzipFile(new File(zipFile), new File(location));
	}
}
