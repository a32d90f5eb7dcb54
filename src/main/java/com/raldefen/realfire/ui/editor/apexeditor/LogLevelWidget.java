/*
 * Wraps a read-only combo for choosing one debug log level, converting between the enum's
 * upper-case names and the combo's capitalised labels. The combo starts at Info.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.debuglogs.model.LogLevel;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class LogLevelWidget extends DisposableComposite {
  private Combo combo;

  /**
   * Create the composite.
   */
  public LogLevelWidget(Composite parent, int style) {
    super(parent, style);
    combo = new Combo(this, SWT.READ_ONLY);
    combo.setItems(new String[] { "Error", "Warn", "Info", "Debug", "Fine", "Finer", "Finest" });
    combo.setText("Info");
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  public void setLogLevel(LogLevel logLevel) {
    // Lower-cases then capitalises the enum name, e.g. FINEST becomes finest then Finest, matching
    // the combo label.
    combo.setText(StringUtils.capitalize(logLevel.toString().toLowerCase()));
  }

  public LogLevel getLogLevel() {
    // Reverses the mapping: the label Finer becomes FINER and is resolved with valueOf.
    return LogLevel.valueOf(combo.getText().toUpperCase());
  }
}
