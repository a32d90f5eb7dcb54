/*
 * Feeds cell values, edits and style labels to a SoqlDataGrid from a query state's records, with
 * one column per field response name and one row per record. A count query collapses to a single
 * cell that holds the total size. Edits go back through the grid's updateFieldValue. The labels
 * mark errored, deleted, new, updated, null and highlighted cells. Field names are captured once
 * at construction.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.connection.ConnectionActions;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class RecordGridDataProvider implements RowDataDefaults, IConfigLabelAccumulator {

	private SoqlQueryState query;
	private List<String> fieldNames;
	private SoqlDataGrid grid;

	public RecordGridDataProvider(SoqlDataGrid grid, SoqlQueryState query) {
		this.grid = grid;
		this.query = query;
		this.fieldNames = query.getFieldSoqlResponseNames();
	}

	public Object getCellValue(int columnIndex, int rowIndex) {
		// Unlike getDataValue, this returns the raw value, including a nested record set, and
		// gives null for negative indexes.
		if (columnIndex < 0 || rowIndex < 0) {
			return null;
		}
		if (query.isCountQuery()) {
			return query.getTotalSize();
		}
		String fieldName = fieldNames.get(columnIndex);
		Object fieldValue = query.getValue(rowIndex, fieldName);
		return fieldValue;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		if (query.isCountQuery()) {
			return query.getTotalSize();
		}

		String fieldName = fieldNames.get(columnIndex);
		Object fieldValue = query.getValue(rowIndex, fieldName);
		// A child record set is shown as a count, so 3 records give "3 Record(s)"; a child
		// relationship field with any other value shows "0 Record(s)".
		if (fieldValue instanceof SfdcRecordSet) {
			fieldValue = ((SfdcRecordSet) fieldValue).getRecords().size() + " Record(s)";
		} else if (query.getSobject().isChildField(fieldName)) {
			fieldValue = "0 Record(s)";
		}
		return fieldValue;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// The comparison is against the displayed value, and nothing is written when isUpdated
		// reports no change. A failed update is shown as a status error instead of being thrown.
		Object oldValue = getDataValue(columnIndex, rowIndex);
		if (!Dtils.isUpdated(oldValue, newValue)) {
			return;
		}
		try {
			grid.updateFieldValue(rowIndex, query.getField(columnIndex), newValue);
		} catch (Exception ex) {
			UiUtils.showStatusError2(ex.getMessage());
		}
	}

	@Override
	public int getColumnCount() {
		if (query == null) {
			return 0;
		}
		if (query.isCountQuery()) {
			return 1;
		}
		return fieldNames.size();
	}

	public int getRowCount() {
		if (query == null) {
			return 0;
		}
		if (query.isCountQuery()) {
			return 1;
		}
		// A query without a record list gives zero rows.
		return query.getRecords() == null ? 0 : query.getRecords().size();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnIndex, int rowIndex) {
		// At most one state label is added, in the priority order errored, deleted, new, updated
		// field and null value. For example, a new record with a null field gets only
		// REALFIRE_NEW. The highlight label is added independently on top.
		if (query.isCountQuery()) {
			return;
		}
		String fieldName = fieldNames.get(columnIndex);
		SfdcRecord record = query.getRecords().get(rowIndex);
		if (record.isErrored()) {
			configLabels.addLabelOnTop("REALFIRE_ERROR_ROW");
		} else if (record.isDeleted()) {
			configLabels.addLabelOnTop("REALFIRE_DELETED");
		} else if (record.isNew()) {
			configLabels.addLabelOnTop("REALFIRE_NEW");
		} else if (record.isUpdated(fieldName) == true) {
			configLabels.addLabelOnTop("REALFIRE_UPDATED");
		} else if (query.getValue(rowIndex, fieldName) == null) {
			configLabels.addLabelOnTop("REALFIRE_NULL");
		}

		if (record.isHighlighted(fieldName)) {
			configLabels.addLabelOnTop("REALFIRE_HIGHLIGHT");
		}
	}

	@Override
	public String getCellText(int columnIndex, int rowIndex) {
		// An errored row shows its errors as a spaced list. Any exception while reading the row,
		// such as an index beyond the records, falls through to the summary below.
		try {
			SfdcRecord record = query.getRecords().get(rowIndex);
			if (record.isErrored()) {
				return Dtils.toSpacedCsv(record.getErrors());
			}
		} catch (Exception ex) {
			// falls back to the cell value below
		}
		// The summary is built from the displayed value converted to text.
		return ConnectionActions.getRecordSummary(query.getConnection(),
				TypeUtils.toString(getDataValue(columnIndex, rowIndex)));
	}

}
