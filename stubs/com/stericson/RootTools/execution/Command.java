// Stand-in for RootTools' Command (not served on Maven Central): shell command lines run by a
// Shell, with their output lines, termination and exit code reported to the subclass.
package com.stericson.RootTools.execution;

public abstract class Command {
	final int id;
	final String[] command;
	private volatile boolean finished;

	public Command(int id, String... command) {
		this(id, true, command);
	}

	public Command(int id, boolean handlerEnabled, String... command) {
		this.id = id;
		this.command = command;
	}

	public abstract void commandOutput(int id, String line);

	public abstract void commandTerminated(int id, String reason);

	public abstract void commandCompleted(int id, int exitcode);

	public boolean isFinished() {
		return finished;
	}

	void finish() {
		finished = true;
	}
}
