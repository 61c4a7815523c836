package me.torvilix.epos.utils;

import java.io.DataOutputStream;

/**
 * Runs a shell command (through su when isRoot) and returns its exit code, -1 when it cannot run.
 */
public class ShellUtils {
	public static int execCmd(String command, boolean isRoot) {
		try {
			Process p = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.write((command + "\nexit\n").getBytes());
			os.flush();
			return p.waitFor();
		} catch (Exception e) {
			LogUtils.e("ShellUtils", command + ": " + e);
			return -1;
		}
	}
}
