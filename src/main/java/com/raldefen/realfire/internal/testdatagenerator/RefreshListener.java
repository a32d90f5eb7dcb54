/*
 * Button handler that delegates to the panel's refresh, ignoring the event details.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class RefreshListener extends CheckedSelectionAdapter {
  final DataEditorPanel dialog;

  RefreshListener(DataEditorPanel dialog) {
    this.dialog = dialog;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    dialog.refresh();
  }
}
