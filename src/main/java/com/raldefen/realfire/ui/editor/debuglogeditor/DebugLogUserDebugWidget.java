/*
 * A read-only text editor page that shows the user debug output of a shared DebugLogContent. init
 * fills the document once, and each refresh replaces the whole text with the trimmed log plus one
 * trailing newline.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogUserDebugWidget extends ExtensionBasedTextEditor {

	private static final Logger logger = LoggerFactory.getLogger(new Throwable().getStackTrace()[0].getClassName());

	protected DebugLogContent content;
	
	public DebugLogUserDebugWidget(DebugLogContent content) {
		super();
		
		this.content = content;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		
		refresh();
	}

	public void refresh() {
		setText(this.content.getUserDebugLog().trim() + "\n");
	}
	
	/**
	 * The document is looked up through the provider for the current input. If setting it fails,
	 * the error is logged and not thrown.
	 */
	public void setText(String text) {
		 IDocument doc = getDocumentProvider().getDocument(getEditorInput());

		try {
			doc.set(text);
		} catch (Exception ex) {
			logger.error("Exception while setting the user debug log", ex);
		}
	}
}
