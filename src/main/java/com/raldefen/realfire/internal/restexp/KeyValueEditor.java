/*
 * Editor for a list of key/value pairs, one KeyValueRow per entry, stacked in a single-column
 * container. An add button creates blank rows, and each row's trash button removes it again.
 * getValues reads the current row contents back into a case-insensitive map.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class KeyValueEditor extends Composite {

  private Map<String, Object> values;
  private List<String> keys;
  private String title;
  private Composite rowsContainer;
  private List<KeyValueRow> rows = new ArrayList<>();

  public KeyValueEditor(Composite parent, String title, List<String> history, Map<String, Object> values) {
    super(parent, 0);
    this.title = title;
    // The key history shared with every row's key combo.
    this.keys = history;
    this.values = values;

    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    setLayout(layout);

    rowsContainer = new Composite(this, 0);
    rowsContainer.setLayout(UiUtils.createGridLayout(1, 0, 0));
    rowsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    Composite buttons = parent;
    // The toolbar is created on the parent, not on this editor, so the add button sits beside the
    // editor in the parent's layout.
    ToolBar toolbar = new ToolBar(buttons, 8519680);

    UiUtils.addToolItem(toolbar, null, "add_exc.gif", () -> addRow(null, null));
  }

  private void addRow(String key, String value) {
    // removeRow is passed in as the row's delete callback, so the row asks the editor to remove
    // it.
    KeyValueRow row = new KeyValueRow(rowsContainer, title, keys, this::removeRow);
    row.setKey(key);
    row.setValue(value);
    rows.add(row);
    // Relayout so the new row takes space in the container straight away.
    rowsContainer.layout();
  }

  private void removeRow(KeyValueRow row) {
    // The row is disposed but stays in rows, which is why getValues skips disposed entries.
    UiUtils.disposeControl(row);
    rowsContainer.layout();
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  public Map<String, Object> getValues() {
    // Keys are case-insensitive and later rows overwrite earlier ones. For example, rows
    // "Accept"=a and "accept"=b produce one entry with value b.
    Map<String, Object> map = Dtils.newMapIgnoreCase();
    for (KeyValueRow row : rows) {
      if (UiUtils.isDisposedOrNull(row)) {
        continue;
      }

      String key = row.getKey();
      if (!Dtils.isNotBlank(key)) {
        continue;
      }

      map.put(key, row.getValue());
    }
    return map;
  }


  public void setValues(Map<String, Object> values) {
    if (values == null || values.isEmpty()) {
      // With no values a single blank row is still added, so the user always has a row to type
      // into. Rows are appended to any that already exist.
      addRow(null, null);
    } else {
      for (String key : values.keySet()) {
        addRow(key, TypeUtils.toString(values.get(key)));
      }
    }
  }
}
