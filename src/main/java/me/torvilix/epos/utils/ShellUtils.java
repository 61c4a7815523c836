package me.torvilix.epos.utils;

import java.io.DataOutputStream;

/**
 * Runs one shell command line (as root through su when asked) and returns its exit code.
 */
public class ShellUtils {

    public static int execCmd(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\nexit\n");
            os.flush();
            return process.waitFor();
        } catch (Exception e) {
            LogUtils.e("ShellUtils", "exec " + command + " failed " + e.getMessage());
            return -1;
        } finally {
            if (process != null) process.destroy();
        }
    }
}
