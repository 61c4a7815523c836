/*
 * Starts sh, or su when root is asked for, and writes the command to its standard input followed
 * by exit. It then waits for the shell to end and gathers standard output and standard error into
 * a CommandResult along with the exit code.
 */
package me.torvilix.epos.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Runs a shell command (as root when asked) and gives back its exit code and output.
 */
public class ShellUtils {

	public static class CommandResult {
		/**
		 * Exit code of the shell, or -1 when it could not be started or waited for.
		 */
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}

	public static CommandResult execCmd(String command, boolean isRoot) {
		int result = -1;
		StringBuilder ok = new StringBuilder();
		StringBuilder err = new StringBuilder();
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			try (DataOutputStream os = new DataOutputStream(process.getOutputStream())) {
				os.write(command.getBytes());
				// The trailing exit ends the shell so that waitFor returns; closing the stream
				// also signals end of input.
				os.writeBytes("\nexit\n");
				os.flush();
			}
			result = process.waitFor();
			read(new BufferedReader(new InputStreamReader(process.getInputStream())), ok);
			read(new BufferedReader(new InputStreamReader(process.getErrorStream())), err);
		} catch (Exception e) {
			// An exception's message goes into errorMsg, so callers should check result and
			// errorMsg together.
			err.append(e.getMessage());
		} finally {
			if (process != null) process.destroy();
		}
		return new CommandResult(result, ok.toString(), err.toString());
	}

	private static void read(BufferedReader r, StringBuilder sb) throws java.io.IOException {
		String line;
		while ((line = r.readLine()) != null) {
			// Each line gets its newline back, since readLine strips it.
			sb.append(line).append('\n');
		}
	}
}
