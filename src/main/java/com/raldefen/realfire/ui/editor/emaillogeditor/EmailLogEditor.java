/*
 * Editor part that shows one local email log file in an EmailLogPanel. init takes the file from a
 * FileStoreEditorInput, names the tab after it and sets a report icon. createPartControl then
 * builds the panel on that file. There is nothing to save: the editor is never dirty, save-as is
 * refused and both save methods do nothing.
 */
package com.raldefen.realfire.ui.editor.emaillogeditor;

import com.raldefen.realfire.internal.reports.emaillog.EmailLogPanel;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.RfeEditorPart;
import com.raldefen.realfire.ui.UIResources;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Read-only editor for one downloaded email log CSV. EmailLogService.openEditor opens it with a
 * FileStoreEditorInput on the local file; the entries are shown in an EmailLogPanel.
 */
public class EmailLogEditor extends RfeEditorPart {

	public static final String ID = "com.raldefen.realfire.ui.editor.emaillogeditor.EmailLogEditor"; //$NON-NLS-1$

	private File logFile;
	private EmailLogPanel panel;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Any other input type is rejected with a PartInitException, so the editor does not open.
		if (!(input instanceof FileStoreEditorInput))
			throw new PartInitException("Email log editor needs a file input, got " + input.getClass().getName());
		logFile = UiUtils.toFile3((FileStoreEditorInput) input);
		setSite(site);
		setInput(input);
		// The tab shows the file name only, not its path.
		setPartName(logFile.getName());
		setTitleImage(UIResources.getImage("report.png"));
	}

	@Override
	public void createPartControl(Composite parent) {
		panel = new EmailLogPanel(parent, logFile);
	}

	@Override
	public void setFocus() {
		// The panel is null before createPartControl runs, and it may already be disposed.
		if (panel != null && !panel.isDisposed())
			panel.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
