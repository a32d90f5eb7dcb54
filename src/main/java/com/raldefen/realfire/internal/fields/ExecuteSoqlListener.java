/*
 * Execute button handler for SoqlBuilderDialog: it reads the dialog's editor text, strips
 * semicolons, and runs it through ScriptExecutor.runSoql with the dialog's connection and session
 * token, wrapped in UiUtils.runSafely.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class ExecuteSoqlListener extends CheckedSelectionAdapter {
	final SoqlBuilderDialog dialog;

	ExecuteSoqlListener(SoqlBuilderDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		// Every semicolon is removed, not only a trailing one, so "select Id from Account;" is
		// sent as "select Id from Account".
		UiUtils.runSafely((CheckedRunnable) () -> ScriptExecutor.runSoql(null, dialog.connection,
				dialog.sqlEditor.getText().replace(";", ""), new SoqlQueryOptions(), dialog.sessionToken));
	}
}
