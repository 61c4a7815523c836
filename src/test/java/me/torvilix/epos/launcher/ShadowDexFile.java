package me.torvilix.epos.launcher;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

/**
 * The host has no dex file: this DexFile lists the classes built into the class folders of the
 * class path instead (as a device's dex lists the app's classes), so that FunctionManager finds
 * the functions.
 */
@Implements(DexFile.class)
public class ShadowDexFile {
	/**
	 * Nothing is opened for the given file name; entries() below does not use it.
	 */
	@Implementation
	protected void __constructor__(String fileName) {
	}

	@Implementation
	protected Enumeration<String> entries() throws Exception {
		List<String> names = new ArrayList<String>();
		// Each class path root comes back as one URL, and only directory roots ("file" URLs) are
		// walked. Classes inside jars are not listed.
		Enumeration<URL> roots = ShadowDexFile.class.getClassLoader().getResources("");
		while (roots.hasMoreElements()) {
			URL u = roots.nextElement();
			if ("file".equals(u.getProtocol()))
				collect(new File(u.toURI()), "", names);
		}
		return Collections.enumeration(names);
	}

	/**
	 * Each directory level adds its name and a dot, so a/b/C.class is listed as "a.b.C".
	 */
	private static void collect(File dir, String pkg, List<String> names) {
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable or non-directory path, so such a root adds no
		// names.
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collect(f, pkg + f.getName() + ".", names);
			else if (f.getName().endsWith(".class"))
				names.add(pkg + f.getName().substring(0, f.getName().length() - 6));
		}
	}

	@Implementation
	protected void close() {
	}
}
