/*
 * Stand-in for LSP4E's org.eclipse.lsp4e.server.ProcessStreamConnectionProvider (not served by
 * Maven Central): only what this project's subclass uses - a connection to a language server
 * started as a process from a command line and working directory, talking over the process's
 * standard streams.
 */
package org.eclipse.lsp4e.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This implements no interface, whereas LSP4E's class is a StreamConnectionProvider, so it cannot
 * be passed where LSP4E expects one.
 */
public abstract class ProcessStreamConnectionProvider {

	private Process process;
	private List<String> commands;
	private String workingDir;

	protected ProcessStreamConnectionProvider() {
	}

	protected ProcessStreamConnectionProvider(List<String> commands) {
		this.commands = commands;
	}

	protected ProcessStreamConnectionProvider(List<String> commands, String workingDir) {
		this.commands = commands;
		this.workingDir = workingDir;
	}

	/** Starts the process from the commands; a blank command list is refused. */
	public void start() throws IOException {
		if (commands == null || commands.isEmpty() || commands.stream().anyMatch(Objects::isNull)) {
			throw new IOException("Unable to start language server: " + this);
		}
		process = createProcessBuilder().start();
		if (!process.isAlive()) {
			throw new IOException("Unable to start language server: " + this);
		}
	}

	protected ProcessBuilder createProcessBuilder() {
		ProcessBuilder builder = new ProcessBuilder(new ArrayList<>(commands));
		if (workingDir != null) {
			builder.directory(new File(workingDir));
		}
		// Standard error goes to a pipe that getErrorStream reads; LSP4E's class makes the server
		// inherit the parent's error stream instead.
		builder.redirectError(ProcessBuilder.Redirect.PIPE);
		return builder;
	}

	/** What the server writes (its standard output); null before start. */
	public InputStream getInputStream() {
		return process == null ? null : process.getInputStream();
	}

	/** The server's standard error; null before start. */
	public InputStream getErrorStream() {
		return process == null ? null : process.getErrorStream();
	}

	/** Where requests go (the server's standard input); null before start. */
	public OutputStream getOutputStream() {
		return process == null ? null : process.getOutputStream();
	}

	public void stop() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	protected List<String> getCommands() {
		return commands;
	}

	public void setCommands(List<String> commands) {
		this.commands = commands;
	}

	protected String getWorkingDirectory() {
		return workingDir;
	}

	public void setWorkingDirectory(String workingDir) {
		this.workingDir = workingDir;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [commands=" + commands + ", workingDir=" + workingDir + "]";
	}
}
