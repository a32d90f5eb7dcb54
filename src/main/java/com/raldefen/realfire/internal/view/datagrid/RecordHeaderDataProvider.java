/*
 * Provides column headers for the transposed record grid, one per record, numbered from 1. When a
 * record has a parent record and parent field names are configured, the non-blank values of those
 * fields are appended in parentheses. A count query shows a single narrower "Count" column.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RecordHeaderDataProvider implements ColumnDataDefaults {
  
   private SoqlQueryState queryState;
   private List<String> parentFieldNames;

   public RecordHeaderDataProvider(SoqlQueryState queryState, List<String> parentFieldNames) {
      this.queryState = queryState;
      this.parentFieldNames = parentFieldNames;
   }

   @Override
   public Object getDataValue(int columnIndex, int rowIndex) {
      if (queryState.isCountQuery()) {
         return "Count";
      }
      // Reads the parent of the record at this column; without a parent or configured field names
      // only the plain number is shown.
      SfdcRecord parentRecord = queryState.getRecord(columnIndex).getParentRecord();
      if (parentRecord == null || parentFieldNames.isEmpty()) {
         return new StringBuilder("Record ").append(columnIndex + 1).toString();
      }
      // Blank parent values are dropped before joining with " - ". For example, column 0 with
      // parent values "Acme" and a blank second field gives "Record 1 (Acme)".
      return new StringBuilder("Record ").append(columnIndex + 1).append(" (")
            .append(parentFieldNames.stream().map(s -> parentRecord.getString(s)).filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.joining(" - ")))
            .append(")").toString();
   }

   @Override
   public int getColumnCount() {
      if (queryState.isCountQuery()) {
         return 1;
      }
      return queryState.getRecords().size();
   }

   @Override
   public int getColumnWidth(int columnIndex) {
      // The count column is narrower, 150 against 250 for a record column.
      if (queryState.isCountQuery()) {
         return 150;
      }
      return 250;
   }
}
