/*
 * Button handler that starts CSV generation for the profile being edited, once the panel's input
 * validation passes.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class GenerateListener extends CheckedSelectionAdapter {
  final DataEditorPanel dialog;

  GenerateListener(DataEditorPanel dialog) {
    this.dialog = dialog;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    if (!dialog.validateInput(true)) return;
    // generateCsv prompts for a row count and a destination file, so all of that prompting runs
    // inside runSafely.
    UiUtils.runSafely(() -> dialog.manager.generateCsv(dialog.profile));
  }
}
