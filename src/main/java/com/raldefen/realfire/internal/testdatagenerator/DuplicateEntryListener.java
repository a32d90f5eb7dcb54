/*
 * Button handler that asks the panel's profile to duplicate the selected entry and then redraws
 * the table so the new row appears.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class DuplicateEntryListener extends CheckedSelectionAdapter {
  final DataEditorPanel dialog;

  DuplicateEntryListener(DataEditorPanel dialog) {
    this.dialog = dialog;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    // Without a selected row there is nothing to copy, so it returns.
    if (!dialog.table.getSelection().hasSelection()) return;

    dialog.profile.duplicate(dialog.table.getSelection().getSelectedItem());
    dialog.table.refresh();
  }
}
