/*
 * Button handler that deletes the table's selected entry from the panel's profile and refreshes
 * the table so the removed row disappears.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class DeleteEntryListener extends CheckedSelectionAdapter {
  final DataEditorPanel dialog;

  DeleteEntryListener(DataEditorPanel dialog) {
    this.dialog = dialog;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    // With no selection the handler does nothing.
    if (dialog.table.getSelection().isEmpty()) return;

    dialog.profile.deleteEntries(dialog.table.getSelection().getSelectedItem());
    dialog.table.refresh();
  }
}
