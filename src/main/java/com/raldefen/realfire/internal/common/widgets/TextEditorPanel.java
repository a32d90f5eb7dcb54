/*
 * SourceEditor subclass that stores a language next to the text. The alias setters all end in
 * setText(language, text), which changes the language only when a non-null one is given and then
 * sets the text through SourceEditor. The language starts as the constructor argument and may be
 * null.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SourceEditor;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;

/**
 * A SourceEditor that remembers the language of the text it holds.
 */
public class TextEditorPanel extends SourceEditor {

	private SourceLanguage language;

	public TextEditorPanel(Composite parent) {
		// Defaults: no wrapping, editable, line numbers shown and no language; the chained
		// constructor adds a border.
		this(parent, false, false, true, null);
	}

	public TextEditorPanel(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers,
			SourceLanguage language) {
		this(parent, wrapText, readOnly, lineNumbers, language, true);
	}

	public TextEditorPanel(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers,
			SourceLanguage language, boolean bordered) {
		super(parent, wrapText, readOnly, lineNumbers, bordered);
		// May be null, because the default constructor passes null.
		this.language = language;
	}

	public SourceLanguage getLanguage() {
		return language;
	}

	/**
	 * The trimmed text, empty when there is none.
	 */
	public String getText() {
		// Never null: a null from getText2 becomes empty.
		return Dtils.emptyIfNull(getText2());
	}

	public void setText(SourceLanguage language, String text) {
		// A null language keeps the current one, so the text can be replaced without touching the
		// language.
		if (language != null) {
			this.language = language;
		}
		// Calls the single-argument setText inherited from SourceEditor.
		setText(text);
	}

	public void setLanguageText(SourceLanguage language, String text) {
		setText(language, text);
	}

	public void setContent(SourceLanguage language, String text) {
		setText(language, text);
	}

	public String getContent() {
		return getText();
	}

	public void addTextModifyListener(ModifyListener listener) {
		addModifyListener2(listener);
	}
}
