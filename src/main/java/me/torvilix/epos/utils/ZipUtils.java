/*
 * Builds and extracts zip archives with java.util.zip. zipFile walks a file or folder tree through
 * add, writing each folder's entry before its contents, and unzipFile streams each entry out to
 * disk. copy is the shared 8 KB buffer loop that FileUtils and Zipper also call.
 */
package me.torvilix.epos.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file or a folder (with the folder's name as the top entry) and unzips an archive.
 */
public class ZipUtils {

	public static boolean zipFile(String srcFilePath, String zipFilePath) throws IOException {
		return zipFile(new File(srcFilePath), new File(zipFilePath));
	}

	public static boolean zipFile(File srcFile, File zipFile) throws IOException {
		if (srcFile == null || zipFile == null || !srcFile.exists()) return false;
		File parent = zipFile.getParentFile();
		// The archive's folder is created so FileOutputStream can open the file.
		if (parent != null && !parent.exists()) parent.mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
			// An empty root prefix makes the source's own name the top entry.
			add(srcFile, "", zos);
		}
		return true;
	}

	private static void add(File src, String rootPath, ZipOutputStream zos) throws IOException {
		// Paths are joined with '/', the zip separator, on every platform; zipping a folder menu
		// that holds a.txt gives the entries menu/ and then menu/a.txt.
		String name = rootPath + src.getName();
		if (src.isDirectory()) {
			File[] files = src.listFiles();
			// An explicit folder entry keeps empty folders in the archive.
			zos.putNextEntry(new ZipEntry(name + "/"));
			zos.closeEntry();
			if (files != null) {
				for (File f : files) {
					add(f, name + "/", zos);
				}
			}
		} else {
			zos.putNextEntry(new ZipEntry(name));
			try (InputStream is = new BufferedInputStream(new FileInputStream(src))) {
				copy(is, zos);
			}
			zos.closeEntry();
		}
	}

	public static List<File> unzipFile(String zipFilePath, String destDirPath) throws IOException {
		return unzipFile(new File(zipFilePath), new File(destDirPath));
	}

	public static List<File> unzipFile(File zipFile, File destDir) throws IOException {
		List<File> files = new ArrayList<File>();
		// Null arguments give an empty list rather than an exception.
		if (zipFile == null || destDir == null) return files;
		if (!destDir.exists()) destDir.mkdirs();
		// The trailing separator stops a sibling folder such as dest2 from matching as a prefix of
		// dest.
		String destPath = destDir.getCanonicalPath() + File.separator;
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(destDir, entry.getName());
				// Entries whose resolved path leaves destDir, such as names containing .., are
				// skipped.
				if (!out.getCanonicalPath().startsWith(destPath)) continue;
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// Parent folders are made for each file because an archive need not list
					// folder entries before the files in them.
					out.getParentFile().mkdirs();
					try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
						// copy reads only the current entry, since ZipInputStream reports end of
						// stream at the end of each entry.
						copy(zis, os);
					}
					// Only files go into the returned list, not folders.
					files.add(out);
				}
			}
		}
		return files;
	}

	static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
	}
}
