// Stand-in for litesuits common's io.FileUtils (not served on Maven Central): file and folder copy,
// move, clean and write, done by commons-io.
package com.litesuits.common.io;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileUtils {
	public static void cleanDirectory(File directory) throws IOException {
		org.apache.commons.io.FileUtils.cleanDirectory(directory);
	}

	public static void copyFile(File src, File dest) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(src, dest);
	}

	public static void copyDirectory(File src, File dest) throws IOException {
		org.apache.commons.io.FileUtils.copyDirectory(src, dest);
	}

	public static void copyDirectory(File src, File dest, boolean preserveFileDate) throws IOException {
		org.apache.commons.io.FileUtils.copyDirectory(src, dest, preserveFileDate);
	}

	public static void deleteDirectory(File directory) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(directory);
	}

	public static void moveFileToDirectory(File src, File destDir, boolean createDestDir) throws IOException {
		org.apache.commons.io.FileUtils.moveFileToDirectory(src, destDir, createDestDir);
	}

	public static void writeLines(File file, Collection<?> lines) throws IOException {
		org.apache.commons.io.FileUtils.writeLines(file, lines);
	}
}
