/*
 * Button handler that removes every entry from the panel's profile after the user confirms, then
 * redraws the table.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class ClearEntriesListener extends CheckedSelectionAdapter {
  final DataEditorPanel dialog;

  ClearEntriesListener(DataEditorPanel dialog) {
    this.dialog = dialog;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    // An empty profile returns before the question, so no dialog appears when there is nothing to
    // delete.
    if (dialog.profile.getEntries().isEmpty()) return;

    if (!UiUtils.askQuestion("Delete all?", "Delete all entries?")) return;

    dialog.profile.clearEntries();
    dialog.table.refresh();
  }
}
