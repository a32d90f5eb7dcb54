/*
 * Provides row headers for a record grid laid out with one record per row, numbered from 1. When a
 * record has a parent record and parent field names are configured, the non-blank values of those
 * fields are appended in parentheses. A count query shows one row labelled 1. The header width
 * depends on whether parent labels can appear.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.DatagridDataProvider;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RecordRowHeaderDataProvider implements DatagridDataProvider {

   private SoqlDataGrid grid;
   private SoqlQueryState queryState;
   private List<String> parentFieldNames;

   public RecordRowHeaderDataProvider(SoqlDataGrid grid, SoqlQueryState queryState, List<String> parentFieldNames) {
      this.grid = grid;
      this.queryState = queryState;
      this.parentFieldNames = Dtils.initList(parentFieldNames);
   }

   @Override
   public Object getDataValue(int columnIndex, int rowIndex) {
      if (queryState.isCountQuery()) {
         return 1;
      }
      // The record at this row is looked up; when there is none the header is left empty (null).
      SfdcRecord record = queryState.getRecord(rowIndex);
      if (record == null) {
         return null;
      }
      SfdcRecord parentRecord = record.getParentRecord();
      if (parentRecord == null || parentFieldNames.isEmpty()) {
         // Without a parent or configured field names the header is just the 1-based row number as
         // an Integer, e.g. row 4 shows 5.
         return rowIndex + 1;
      }
      // Blank parent values are dropped before joining with " - ". For example, row 2 with parent
      // values "Acme" and "West" gives "3 (Acme - West)".
      return new StringBuilder().append(rowIndex + 1).append(" (")
            .append(parentFieldNames.stream().map(s -> parentRecord.getString(s)).filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.joining(" - ")))
            .append(")").toString();
   }

   public int getRowCount() {
      return queryState.isCountQuery() ? 1 : this.queryState.getRecords().size();
   }

   @Override
   public int getColumnWidth(int columnIndex) {
      // The header is 50 wide for plain numbers and 300 when parent field names are configured, to
      // fit the appended parent values.
      if (parentFieldNames.isEmpty()) {
         return 50;
      }
      return 300;
   }
}
