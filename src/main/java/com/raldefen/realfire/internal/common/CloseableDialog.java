/*
 * Dialog base whose window can be made non-closeable. The constructors that take only a title or a
 * closeable flag omit the close box unless the flag is set, and a non-closeable dialog ignores
 * Escape and shell close events. The flag is assigned after the constructor chain returns, which
 * is before configureShell runs when the shell is created.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public abstract class CloseableDialog extends BaseDialog {

	private boolean closeable;

	public CloseableDialog(Shell parentShell, String title) {
		this(parentShell, title, false);
	}
	
	public CloseableDialog(Shell parentShell, String title, boolean closeable) {
		this(parentShell, closeable
				? (SWT.APPLICATION_MODAL | SWT.BORDER | SWT.MAX | SWT.TITLE | SWT.RESIZE | SWT.CLOSE)
				: (SWT.APPLICATION_MODAL | SWT.BORDER | SWT.MAX | SWT.TITLE | SWT.RESIZE), title);
		this.closeable = closeable;
	}

	public CloseableDialog(Shell parentShell, int modalMode, String title) {
		super(parentShell, modalMode, title, true);
	}

	@Override
	protected void configureShell(Shell newShell) {
		if (!closeable) {
			// Cancels Escape traversal, which would otherwise close the dialog.
			newShell.addListener(SWT.Traverse, event -> {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					event.doit = closeable;
				}
			});
		}
		super.configureShell(newShell);
	}

	protected boolean canHandleShellCloseEvent() {
		return closeable;
	}

}
