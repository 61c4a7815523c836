package me.torvilix.epos.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file or a folder (entries under the folder's own name) and unzips an archive into a
 * folder.
 */
public class ZipUtils {
	public static boolean zipFile(String src, String zip) {
		return zipFile(new File(src), new File(zip));
	}

	public static boolean zipFile(File src, File zip) {
		if (zip.getParentFile() != null)
			zip.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			add(zos, src, "");
			return true;
		} catch (IOException e) {
			LogUtils.e("ZipUtils", "zip " + src + ": " + e);
			return false;
		}
	}

	private static void add(ZipOutputStream zos, File f, String dir) throws IOException {
		String name = dir + f.getName();
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			zos.putNextEntry(new ZipEntry(name + "/"));
			zos.closeEntry();
			if (files != null)
				for (File c : files)
					add(zos, c, name + "/");
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(f)) {
			copy(in, zos);
		}
		zos.closeEntry();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	public static boolean unzipFile(String zip, String dest) {
		return unzipFile(new File(zip), new File(dest));
	}

	public static boolean unzipFile(File zip, File dest) {
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry e;
			String root = dest.getCanonicalPath() + File.separator;
			while ((e = zis.getNextEntry()) != null) {
				File out = new File(dest, e.getName());
				if (!out.getCanonicalPath().startsWith(root))
					throw new IOException("entry outside the folder: " + e.getName());
				if (e.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					copy(zis, os);
				}
			}
			return true;
		} catch (IOException e) {
			LogUtils.e("ZipUtils", "unzip " + zip + ": " + e);
			return false;
		}
	}
}
