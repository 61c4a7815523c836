// Stand-in for RootTools' Shell (not served on Maven Central): runs each added command's lines in
// one sh (or su) process on a background thread.
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Shell {
	private final String binary;

	public Shell(String binary) {
		this.binary = binary;
	}

	public Command add(final Command command) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A new process per command here, unlike RootTools' one lasting shell.
					Process p = new ProcessBuilder(binary).redirectErrorStream(true).start();
					try (Writer w = new OutputStreamWriter(p.getOutputStream())) {
						for (String line : command.command) {
							w.write(line);
							w.write('\n');
						}
						w.write("exit\n");
					}
					try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
						String line;
						while ((line = r.readLine()) != null) {
							command.commandOutput(command.id, line);
						}
					}
					command.commandCompleted(command.id, p.waitFor());
				} catch (Exception e) {
					command.commandTerminated(command.id, String.valueOf(e.getMessage()));
				} finally {
					command.finish();
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return command;
	}
}
