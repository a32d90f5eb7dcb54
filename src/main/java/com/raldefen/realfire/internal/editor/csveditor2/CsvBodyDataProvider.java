/*
 * Adapts a CsvDocument to a NatTable body. Cells are addressed by visible row index and visible
 * column index, and reads and writes pass straight to the document. Each cell also gets at most
 * one style label, chosen from the state of its row and its column.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.realfire.internal.common.table.RowDataDefaults;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class CsvBodyDataProvider implements RowDataDefaults {

	private final CsvDocument document;
	private boolean emptyAsBlank = true;

	public CsvBodyDataProvider(final CsvDocument document) {
		this.document = document;
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		Object value = this.document.getCell(rowIndex, colIndex);
		// emptyAsBlank starts true and nothing here changes it, so null cells display as empty
		// strings.
		if ((value == null) && emptyAsBlank) {
			return "";
		}

		return value;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		this.document.setCell(rowIndex, columnIndex, newValue);
	}

	@Override
	public int getColumnCount() {
		return this.document.getVisibleColumnNames().size();
	}

	public int getRowCount() {
		return this.document.getVisibleRows().size();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		CsvRecord row = this.document.getRow(rowPosition);
		if (row == null) {
			return;
		}
		String column = this.document.getVisibleColumnName(columnPosition);

		// The checks run in a fixed priority, so a cell gets at most one label. A row for which
		// isDirty holds gets REALFIRE_NEW ahead of the deleted and modified states. Row-level
		// states beat the per-column search flag, and the flag beats a per-column update.
		if (row.isDirty()) {
			configLabels.addLabel("REALFIRE_NEW");
		} else if (row.isDeleted()) {
			configLabels.addLabel("REALFIRE_DELETED");
		} else if (row.isModified()) {
			configLabels.addLabel("REALFIRE_UPDATED");
		} else if (row.isFlagged(column)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT");
		} else if (row.isUpdated(column)) {
			configLabels.addLabel("REALFIRE_UPDATED");
		}
	}

}
