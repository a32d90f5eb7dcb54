/*
 * Supplies a single row-header column with one row per filtered user, labelled by
 * PermsetAssignments.userLabel, left-aligned and 300 wide. It indexes the same filtered user list
 * as the body provider, so each header lines up with its row.
 */
package com.raldefen.realfire.internal.massassigner.permsets;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class PermsetRowHeaderProvider implements DatagridDataProvider {

  private PermsetAssignments assignments;

  public PermsetRowHeaderProvider(PermsetAssignments assignments) {
    this.assignments = assignments;
  }

  public int getRowCount() {
    return assignments.getFilteredUsers().size();
  }

  @Override
  public int getColumnCount() {
    return 1;
  }

  @Override
  public int getColumnWidth(int columnIndex) {
    return 300;
  }

  /**
   * columnIndex is not used, since there is only one column.
   */
  @Override
  public Object getDataValue(int columnIndex, int rowIndex) {
    UserRecord record = assignments.getFilteredUsers().get(rowIndex);

    return assignments.userLabel(record);
  }

  @Override
  public HorizontalAlignmentEnum getDefaultAlignment() {
    return HorizontalAlignmentEnum.LEFT;
  }

  /**
   * Adds no config labels to the header cells.
   */
  @Override
  public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
  }

}
