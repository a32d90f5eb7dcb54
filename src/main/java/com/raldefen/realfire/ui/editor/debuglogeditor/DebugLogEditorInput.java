/*
 * Editor input that holds one or more debug log files and the options for opening them. The name
 * shows the single file's name or notes multiple files, and the tooltip lists each file's absolute
 * path on its own line.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AbstractEditorInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DebugLogEditorInput extends AbstractEditorInput {

	/**
	 * The initializer is always replaced by the list passed to the constructor.
	 */
	private List<File> files = new ArrayList<>();
	private OpenDebugLogsOptions options;
	
	public DebugLogEditorInput(File file, OpenDebugLogsOptions options) {
		this(Dtils.listOf(file), options);
	}
	
	public DebugLogEditorInput(List<File> files, OpenDebugLogsOptions options) {
		this.files = files;
		// A fresh OpenDebugLogsOptions is built as an argument on every call, even when options is
		// non-null.
		this.options = Dtils.firstNotNull(options, new OpenDebugLogsOptions());
	}

	@Override
	public String getName() {
		// Two or more files give "Debug Log -  Multiple Files" with a double space; one file
		// "a.log" gives "Debug Log - a.log". An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		return "Debug Log - " + (files.size() > 1 ? " Multiple Files" : files.get(0).getName());
	}

	public List<File> getFiles() {
		return files;
	}

	@Override
	public String getToolTipText() {
		return files.stream().map(f->f.getAbsolutePath()).collect(Collectors.joining("\n"));
	}

	public OpenDebugLogsOptions getOptions() {
		return options;
	}
}
