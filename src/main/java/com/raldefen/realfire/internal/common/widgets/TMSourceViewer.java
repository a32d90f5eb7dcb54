/*
 * SourceViewer without rulers, created with an empty document and the editor font. Text is
 * replaced by installing a new Document each time. The language is only stored for callers to
 * read. hideControl hides the viewer and releases its space in a grid layout.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Source viewer for code and data text (SOQL, Apex, JSON, XML ...) in the editor font. It
 * remembers the language of the text it shows.
 */
public class TMSourceViewer extends SourceViewer {

	private SourceLanguage language;

	public TMSourceViewer(Composite parent, boolean readOnly, boolean wrap) {
		// Defaults to plain text.
		this(parent, readOnly, wrap, SourceLanguage.text);
	}

	public TMSourceViewer(Composite parent, boolean readOnly, boolean wrap, SourceLanguage language) {
		// No vertical or overview ruler is created; read-only is applied both as the READ_ONLY
		// style and through setEditable.
		super(parent, null, null, false, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | (wrap ? SWT.WRAP : SWT.NONE)
				| (readOnly ? SWT.READ_ONLY : SWT.NONE));
		// A null language becomes text, and setTextForLanguage also ignores null, so getLanguage
		// never returns null.
		this.language = language == null ? SourceLanguage.text : language;
		setEditable(!readOnly);
		// An empty document is installed at once, so getText and setText work before any content
		// arrives.
		setDocument(new Document(""));
		getTextWidget().setFont(UiUtils.getEditorFont());
		// Layout data is set only under a GridLayout, because GridData is meant for that layout;
		// otherwise the caller must set it, for example through setLayoutData2.
		if (parent.getLayout() instanceof GridLayout) {
			getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}
	}

	public SourceLanguage getLanguage() {
		return language;
	}

	public String getText() {
		// Empty when no document is set.
		return getDocument() == null ? "" : getDocument().get();
	}

	/**
	 * Null shows as empty text.
	 */
	public void setText(String text) {
		// Each call installs a new Document instead of editing the current one.
		setDocument(new Document(Dtils.emptyIfNull(text)));
	}

	public void setTextForLanguage(SourceLanguage language, String text) {
		// A null language keeps the current one, and only the text changes.
		if (language != null) {
			this.language = language;
		}
		setText(text);
	}

	/**
	 * Hides the viewer and gives its space to the other controls of the parent.
	 */
	public void hideControl() {
		Control control = getControl();
		control.setVisible(false);
		// exclude makes GridLayout skip the control entirely; with other layout data the viewer is
		// only made invisible and its space remains.
		if (control.getLayoutData() instanceof GridData) {
			((GridData) control.getLayoutData()).exclude = true;
		}
		// Both flags make the parent and its children lay out again, so the freed space is handed
		// out at once.
		control.getParent().layout(true, true);
	}

	public void setLayoutData2(GridData layoutData) {
		getControl().setLayoutData(layoutData);
	}
}
