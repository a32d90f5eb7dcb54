/*
 * Wraps a fixed string as a read-only storage editor input. The storage hands out the text as
 * fresh UTF-8 bytes on each read, and the name and tooltip both show the given name.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Editor input whose document is the given text, for the text pages of the debug log editors.
 * Nothing is written back and the input is not kept across restarts.
 */
public class StringEditorInput implements IStorageEditorInput {

	private final String text;
	private final String name;

	public StringEditorInput(String text) {
		this(text, "");
	}

	public StringEditorInput(String text, String name) {
		// Null text and name become "", so text.getBytes and the name getters never meet null.
		this.text = text == null ? "" : text;
		this.name = name == null ? "" : name;
	}

	public String getText() {
		return text;
	}

	@Override
	public IStorage getStorage() {
		// Makes a new anonymous storage on each call; it has no state of its own and reads the
		// final fields.
		return new IStorage() {
			@Override
			public InputStream getContents() {
				// Each call builds a new stream over the whole text, so every reader starts at the
				// beginning.
				return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
			}

			@Override
			public IPath getFullPath() {
				return null;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public boolean isReadOnly() {
				return true;
			}

			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
	}

	@Override
	public boolean exists() {
		// Always false, and no file path is reported either, since getFullPath returns null.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return name;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
