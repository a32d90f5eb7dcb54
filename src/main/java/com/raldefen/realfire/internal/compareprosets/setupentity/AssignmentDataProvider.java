/*
 * Adapts a ProsetAssignmentModel to a NatTable grid where each row is a visible setup entity and
 * each column a visible proset. Reads and writes go straight to the model by (column, row).
 * accumulateConfigLabels picks the style labels for each cell from the model's availability,
 * assignability, error, modified and partial-assignment checks.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class AssignmentDataProvider implements RowDataDefaults, IConfigLabelAccumulator {

	/**
	 * The shared model holds all cell state; this provider keeps only the highlight flag.
	 */
	private ProsetAssignmentModel model;
	/**
	 * When false, rows that are only partly assigned lose their highlight label; error and
	 * modified labels still apply.
	 */
	private boolean highlightEnabled = true;

	public AssignmentDataProvider(ProsetAssignmentModel model) {
		this.model = model;
	}

	public int getRowCount() {
		return model.getVisibleEntities().size();
	}

	@Override
	public int getColumnCount() {
		return model.getVisibleProsets().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		return getAssignType(colIndex, rowIndex);
	}

	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
		// A blank value clears the cell to unassigned; any other value must match an AssignType
		// constant name exactly, otherwise parsing yields null.
		AssignType type = Dtils.isBlank(newValue) ? AssignType.unassigned
				: Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);
		// An unparseable value leaves the model unchanged and only calls UiUtils.beep2.
		if (type == null) {
			UiUtils.beep2();
		} else {
			model.setAssignType(colIndex, rowIndex, type);
		}
	}

	private AssignType getAssignType(int colIndex, int rowIndex) {
		return model.getAssignType(colIndex, rowIndex);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
		// The checks run in precedence order: an unavailable cell gets only REALFIRE_NULL3, and an
		// unassignable one only REALFIRE_NULL2, with no alignment or assigned label.
		if (!model.isAvailable(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_NULL3");
			return;
		}
		if (!model.isAssignable(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_NULL2");
			return;
		}
		// At most one of these three labels is added, so a modified cell that also has errors gets
		// REALFIRE_ERROR_ROW, not REALFIRE_HIGHLIGHT2.
		if (model.hasErrorsAt(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		} else if (model.isModified(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		} else if (highlightEnabled && model.isPartiallyAssignedAt(rowIndex)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT3");
		}
		configLabels.addLabel("REALFIRE_HALIGN_CENTER");
		// Any AssignType other than unassigned counts as assigned here.
		if (getAssignType(colIndex, rowIndex) == AssignType.unassigned) {
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		} else {
			configLabels.addLabel("REALFIRE_ASSIGNED");
		}
	}

	@Override
	public String getCellText(int colIndex, int rowIndex) {
		return model.validateAssignment(colIndex, rowIndex);
	}

	public void setHighlightEnabled(Boolean highlighted) {
		this.highlightEnabled = highlighted;
	}
}
