package me.torvilix.epos.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the app: copy, create, delete and move files and folders.
 */
public class FileUtils {
	/** asked when the destination of a move already exists: true replaces it */
	public interface OnReplaceListener {
		boolean onReplace(File srcFile, File destFile);
	}

	public static boolean copy(File src, File dest) {
		if (src == null || !src.isFile())
			return false;
		if (dest.getParentFile() != null)
			dest.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			LogUtils.e("FileUtils", "copy " + src + ": " + e);
			return false;
		}
	}

	public static boolean createOrExistsFile(String filename) {
		File f = new File(filename);
		if (f.exists())
			return f.isFile();
		if (f.getParentFile() != null && !f.getParentFile().exists() && !f.getParentFile().mkdirs())
			return false;
		try {
			return f.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/** deletes the folder with everything in it */
	public static boolean deleteDir(File dir) {
		if (dir == null || !dir.exists())
			return true;
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory() ? !deleteDir(f) : !f.delete())
					return false;
		return dir.delete();
	}

	/** moves the files of src into dest; an existing file is replaced when the listener says so */
	public static boolean moveDir(File src, File dest, OnReplaceListener listener) {
		if (src == null || !src.isDirectory())
			return false;
		if (!dest.exists() && !dest.mkdirs())
			return false;
		File[] files = src.listFiles();
		if (files != null)
			for (File f : files) {
				File d = new File(dest, f.getName());
				if (d.exists()) {
					if (listener == null || !listener.onReplace(f, d))
						continue;
					if (d.isDirectory() ? !deleteDir(d) : !d.delete())
						return false;
				}
				if (!f.renameTo(d) && !(copy(f, d) && f.delete()))
					return false;
			}
		return true;
	}

	public static boolean moveFileToDirectory(File src, File destDir, boolean createDestDir) {
		if (!destDir.exists() && (!createDestDir || !destDir.mkdirs()))
			return false;
		File d = new File(destDir, src.getName());
		return src.renameTo(d) || (copy(src, d) && src.delete());
	}
}
