/*
 * A process-stream connection provider for the language-server client whose constructor, start,
 * stream getters and stop each print one progress line to standard output.
 */
package com.raldefen.realfire.ui.editor.queryeditor;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.lsp4e.server.ProcessStreamConnectionProvider;

public class SfSqlConnectionProvider extends ProcessStreamConnectionProvider {

	public SfSqlConnectionProvider() {
		System.out.println("Starting connection provider");
	}

	@Override
	public void start() {
		System.out.println("Starting...");
	}
	
	@Override
	public InputStream getInputStream() {
		System.out.println("Getting input stream");
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		System.out.println("Getting output stream");
		return null;
	}

	@Override
	public void stop() {
		System.out.println("Stopping");
	}

}
