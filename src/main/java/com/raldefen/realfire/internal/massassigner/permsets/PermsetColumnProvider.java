/*
 * Supplies the column header cells: one per filtered proset, each showing its UI label,
 * right-aligned and 150 wide.
 */
package com.raldefen.realfire.internal.massassigner.permsets;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class PermsetColumnProvider implements ColumnDataDefaults {

  private PermsetAssignments assignments;

  public PermsetColumnProvider(PermsetAssignments assignments) {
    this.assignments = assignments;
  }

  @Override
  public int getColumnCount() {
    return assignments.getFilteredProsets().size();
  }

  @Override
  public Object getDataValue(int columnIndex, int rowIndex) {
    // Reads the filtered list on every call, so the headers follow filterProsets without
    // rebuilding the provider; rowIndex is not used.
    return assignments.getFilteredProsets().get(columnIndex).getUILabel();
  }

  @Override
  public HorizontalAlignmentEnum getHorizontalAlignment() {
    return HorizontalAlignmentEnum.RIGHT;
  }

  @Override
  public int getColumnWidth(int columnIndex) {
    return 150;
  }
}
