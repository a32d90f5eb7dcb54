/*
 * Editor input with only a fixed name, so every Search Schema editor input is named the same.
 */
package com.raldefen.realfire.ui.editor.searchfields;

import com.raldefen.realfire.internal.common.AbstractEditorInput;

/**
 * Input of the Search Schema editor. It carries nothing: the editor picks connection and search
 * text itself.
 */
public class SearchFieldsEditorInput extends AbstractEditorInput {

	@Override
	public String getName() {
		// The editor's tab title.
		return "Search Schema";
	}
}
