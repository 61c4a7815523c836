// Stand-in for RootTools (not served on Maven Central): whether su is on this machine, and a shell
// (su when root is asked for, else sh) that runs commands.
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.IOException;

public class RootTools {
	public static boolean debugMode = false;

	public static boolean isRootAvailable() {
		String path = System.getenv("PATH");
		if (path == null) return false;
		for (String dir : path.split(File.pathSeparator)) {
			if (new File(dir, "su").canExecute()) return true;
		}
		return false;
	}

	public static Shell getShell(boolean root) throws IOException {
		if (root && !isRootAvailable()) {
			throw new IOException("root not available");
		}
		return new Shell(root ? "su" : "sh");
	}

	/** rm -rf of the target (a shell pattern); true when the shell says it worked. */
	public static boolean deleteFileOrDirectory(String target, boolean remountAsRw) {
		return run("rm -rf " + target);
	}

	/** cp -r (-p to keep the attributes) of the source (a shell pattern) to the destination. */
	public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
		return run("cp -r" + (preserveFileAttributes ? "p " : " ") + source + " " + destination);
	}

	private static boolean run(String command) {
		try {
			// Plain sh with the remount flags ignored, where RootTools runs these as root.
			return new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}
}
