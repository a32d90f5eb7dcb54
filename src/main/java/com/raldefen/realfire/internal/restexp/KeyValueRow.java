/*
 * One editable key/value line in a three-column grid: a history combo for the key, a text field
 * for the value, and a trash button. The row does not remove itself. The button hands the row to
 * the owner's onRemove callback, which decides what happens.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.HistoryCombo;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

public class KeyValueRow extends Composite {

  private HistoryCombo keyField;
  private Text valueField;

  public KeyValueRow(Composite parent, String title, List<String> keys, Consumer<KeyValueRow> onRemove) {
    super(parent, SWT.NONE);

    GridLayout layout = UiUtils.createGridLayout(3, 0, 0);
    setLayout(layout);

    // Fills the width but keeps its natural height, so rows stack from the top of the container.
    setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

    keyField = new HistoryCombo(this, title, keys);
    GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    // Fixed width hint for the key combo. The value field takes the remaining width.
    data.widthHint = 163;
    keyField.setLayoutData(data);
    keyField.setFont(UiUtils.getDialogFont());

    valueField = new Text(this, SWT.BORDER);
    valueField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    valueField.setFont(UiUtils.getDialogFont());

    // Tab moves between key and value only, skipping the trash toolbar.
    setTabList(new Control[] { keyField, valueField });

    Composite buttons = this;
    ToolBar toolbar = new ToolBar(buttons, 0);

    UiUtils.addToolItem(toolbar, null, "trash.gif", () -> onRemove.accept(this));

  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  public String getKey() {
    return keyField.getText();
  }

  public String getValue() {
    return valueField.getText();
  }


  public void setKey(String key) {
    // Null becomes an empty string before it is set on the widget.
    keyField.setText(Dtils.emptyIfNull(key));
  }

  public void setValue(String value) {
    valueField.setText(Dtils.emptyIfNull(value));
  }
}
