/*
 * Button listener for the sync settings dialog that fills the dialog's sync key field with a newly
 * generated key from the backup service.
 */
package com.raldefen.realfire.internal.sync;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class GenerateKeyListener extends CheckedSelectionAdapter {

	final SyncSettingsDialog dialog;

	GenerateKeyListener(SyncSettingsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.syncKeyText.setText(BackupService.instance.generateSyncKey());
	}
}
