/*
 * Static file helpers built on java.io. copyFile streams through ZipUtils.copy. moveDir renames
 * files and falls back to copying and then deleting. deleteDir removes a tree depth first.
 * createOrExistsFile creates parent folders as needed, and getFileMD5ToString hashes a file in 8
 * KB chunks.
 */
package me.torvilix.epos.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File helpers of the app: copy, move a folder, delete a folder, create a file, MD5 of a file.
 */
public class FileUtils {

	/**
	 * Asked once for each file whose name already exists in the target folder; true lets moveDir
	 * delete that file and replace it.
	 */
	public interface OnReplaceListener {
		boolean onReplace(File srcFile, File destFile);
	}

	public static boolean copy(File src, File dest) throws IOException {
		return copyFile(src, dest);
	}

	public static boolean copyFile(File src, File dest) throws IOException {
		if (src == null || dest == null || !src.exists()) return false;
		File parent = dest.getParentFile();
		// Parent folders are created so a copy into a new folder succeeds; an existing dest is
		// overwritten by FileOutputStream.
		if (parent != null && !parent.exists()) parent.mkdirs();
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			ZipUtils.copy(in, out);
		}
		return true;
	}

	/**
	 * Moves the files of srcDir into destDir; an existing file is replaced only when the listener says so.
	 */
	public static boolean moveDir(File srcDir, File destDir, OnReplaceListener listener) {
		if (srcDir == null || destDir == null || !srcDir.isDirectory()) return false;
		if (!destDir.exists() && !destDir.mkdirs()) return false;
		File[] files = srcDir.listFiles();
		if (files != null) {
			for (File f : files) {
				File dest = new File(destDir, f.getName());
				if (f.isDirectory()) {
					// Subfolders are moved recursively with the same listener.
					moveDir(f, dest, listener);
					continue;
				}
				if (dest.exists()) {
					// With no listener, or a false answer, the existing target is kept and the
					// source file stays where it is.
					if (listener == null || !listener.onReplace(f, dest)) continue;
					dest.delete();
				}
				// renameTo can fail, for example across mount points; then the bytes are copied,
				// and the source is deleted only after the copy completes.
				if (!f.renameTo(dest)) {
					try {
						if (copyFile(f, dest)) f.delete();
					} catch (IOException e) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public static boolean deleteDir(File dir) {
		if (dir == null) return false;
		// A folder that does not exist already counts as deleted.
		if (!dir.exists()) return true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) deleteDir(f);
				else f.delete();
			}
		}
		// Contents are removed first because File.delete refuses a folder that is not empty.
		return dir.delete();
	}

	public static boolean createOrExistsFile(String filePath) {
		File file = new File(filePath);
		// An existing path counts as success only if it is a regular file, so a folder of that
		// name gives false.
		if (file.exists()) return file.isFile();
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
		try {
			return file.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	public static String getFileMD5ToString(File file) {
		if (file == null || !file.exists()) return "";
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Each digest byte becomes two uppercase hex digits, giving 32 characters for MD5.
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
