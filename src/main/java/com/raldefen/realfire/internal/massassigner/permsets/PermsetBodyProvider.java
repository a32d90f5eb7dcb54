/*
 * Feeds the grid's body cells from a shared PermsetAssignments. Row and column counts come from
 * the filtered users and prosets, cell values come from getAssignType, and edits go back through
 * setAssignType. As the label accumulator it tags each cell for styling: a license mismatch gets
 * only a null label, and every other cell gets an assigned or unassigned label, centre alignment,
 * and an error or highlight label when it has errors or unsaved changes.
 */
package com.raldefen.realfire.internal.massassigner.permsets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class PermsetBodyProvider implements RowDataDefaults, IConfigLabelAccumulator {
	private PermsetAssignments assignments;
	private TablePanel changeListener;

	public PermsetBodyProvider(PermsetAssignments assignments) {
		this.assignments = assignments;
	}

	public int getRowCount() {
		return assignments.getFilteredUsers().size();
	}

	@Override
	public int getColumnCount() {
		return assignments.getFilteredProsets().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// Cells whose license doesn't match show an empty string instead of an AssignType.
		if (!assignments.isLicenseMatch(columnIndex, rowIndex)) {
			return "";
		}

		return getAssignType(columnIndex, rowIndex);
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// Blank input counts as unassigned. Any other text must be an exact AssignType constant
		// name, or tryOf yields null, which beeps and leaves the cell unchanged. Example:
		// "assigned" maps to AssignType.assigned, but "Assigned" beeps.
		AssignType assignType = Dtils.isBlank(newValue) ? AssignType.unassigned
				: Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);
		if (assignType == null) {
			UiUtils.beep2();
			return;
		}

		assignments.setAssignType(columnIndex, rowIndex, assignType);
	}

	private AssignType getAssignType(int columnIndex, int rowIndex) {
		return assignments.getAssignType(columnIndex, rowIndex);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		// Returns early, so mismatched cells get no alignment, error or highlight label.
		if (!assignments.isLicenseMatch(columnPosition, rowPosition)) {
			configLabels.addLabel("REALFIRE_NULL");
			return;
		}

		if (getAssignType(columnPosition, rowPosition) == AssignType.unassigned) {
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		} else {
			configLabels.addLabel("REALFIRE_ASSIGNED");
		}

		configLabels.addLabel("REALFIRE_HALIGN_CENTER");

		// Errors take precedence, so a cell never gets both the error label and the changed
		// highlight.
		if (assignments.hasErrors(columnPosition, rowPosition)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		} else if (assignments.isChanged(columnPosition, rowPosition)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		}
	}

	@Override
	public String getCellText(int columnIndex, int rowIndex) {
		return assignments.getErrorMessage(columnIndex, rowIndex);
	}

	public PermsetBodyProvider setChangeListener(TablePanel changeListener) {
		this.changeListener = changeListener;
		return this;
	}

}
