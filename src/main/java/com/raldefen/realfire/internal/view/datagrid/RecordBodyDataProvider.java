/*
 * Supplies cell values for a transposed record grid, where each column is one query record and
 * each row is one selected field, so a cell is addressed as (record, field). A count query
 * collapses the grid to a single cell holding the total size. Edits are passed back through the
 * owning SoqlDataGrid. Per-cell style labels come from the record's error, deleted, new and
 * updated state.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class RecordBodyDataProvider implements RowDataDefaults {

   private SoqlQueryState queryState;
   private int counter = 0;
   private SoqlDataGrid grid;

   public RecordBodyDataProvider(SoqlDataGrid grid, SoqlQueryState queryState) {
      this.grid = grid;
      this.queryState = queryState;
   }

   @Override
   public Object getDataValue(int columnIndex, int rowIndex) {

      // For a count query every cell index maps to the one total-size value, whatever the column
      // or row.
      if (queryState.isCountQuery()) {
         return queryState.getTotalSize();
      }
         
      // The row picks the field and the column picks the record, which is why the field comes from
      // rowIndex and the record value from columnIndex.
      SoqlField field = queryState.getFields().get(rowIndex);
      Object value = queryState.getValue(columnIndex, field.getSoqlResponseName());
      // A nested sub-query result is shown by its size rather than as an object, e.g. a set of
      // three child records displays as "3 Record(s)".
      if (value instanceof SfdcRecordSet) {
         return new StringBuilder().append(((SfdcRecordSet) value).getRecords().size()).append(" Record(s)").toString();
      }
      if (value == null) {
         return Preferences.getSoqlNullString();
      }
      return value;
   }

   @Override
   public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
      // Compares against the displayed value, so a null field is compared in its configured
      // null-string form; an unchanged edit returns before the grid is touched.
      Object orginalValue = getDataValue(columnIndex, rowIndex);
      if (Dtils.isUpdated(orginalValue, newValue) == false) {
         return;
      }
      try {
         String field = queryState.getField(rowIndex);
         grid.updateFieldValue(columnIndex, field, newValue);
      } catch (Exception e) {
         // Failures from the grid update go to the status line instead of propagating into the
         // table.
         UiUtils.showStatusError2(e.getMessage());
      }
   }

   @Override
   public int getColumnCount() {

      if (queryState == null) {
         return 0;
      }
      if (queryState.isCountQuery()) {
         return 1;
      }
      return queryState.getRecords().size();
   }

   public int getRowCount() {

      if (queryState == null) {
         return 0;
      }
      if (queryState.isCountQuery()) {
         return 1;
      }
      return queryState.getFields().size();
   }

   @Override
   public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {

      // Both lookups are positional: rowPosition indexes the field list and columnPosition indexes
      // the record list, matching the transposed layout used by getDataValue.
      String soqlName = queryState.getFieldSoqlResponseNames().get(rowPosition);

      SfdcRecord record = queryState.getRecords().get(columnPosition);
      
      // Only the first matching state gets a label, checked in the order errored, deleted, new,
      // updated, null, so an errored record never also shows the updated style.
      if (record.isErrored()) {
         configLabels.addLabelOnTop("REALFIRE_ERROR_ROW");
      } else if (record.isDeleted()) {
         configLabels.addLabelOnTop("REALFIRE_DELETED");
      } else if (record.isNew()) {
         configLabels.addLabelOnTop("REALFIRE_NEW");
      } else if (record.isUpdated(soqlName)) {
         configLabels.addLabelOnTop("REALFIRE_UPDATED");
      } else if (queryState.getValue(columnPosition, soqlName) == null) {
         configLabels.addLabelOnTop("REALFIRE_NULL");
      }

      // Highlighting is checked on its own and added last with addLabelOnTop, so it sits above
      // whichever state label was added.
      if (record.isHighlighted(soqlName)) {
         configLabels.addLabelOnTop("REALFIRE_HIGHLIGHT");
      }
   }
}
