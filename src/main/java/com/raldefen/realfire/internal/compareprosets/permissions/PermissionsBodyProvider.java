/*
 * Supplies the body cells of the permission comparison grid, with rows for fields and columns for
 * profiles/permsets, by passing each column and row index to one shared PermissionsMatrix. Reads
 * return an empty string for field/proset pairs that don't apply, and writes go through only for
 * applicable cells of custom prosets. accumulateConfigLabels chooses the style labels for each
 * cell from its applicability, custom status, assigned state, errors and changes. setHighlightRows
 * turns on the extra label for rows where prosets disagree.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

@SuppressWarnings("restriction")
public class PermissionsBodyProvider implements RowDataDefaults, IConfigLabelAccumulator {

	private PermissionsMatrix model;
	private TablePanel labelSource;
	private boolean highlightRows;

	public PermissionsBodyProvider(PermissionsMatrix model) {
		this.model = model;
	}

	public int getRowCount() {
		return model.getVisibleFields().size();
	}

	@Override
	public int getColumnCount() {
		return model.getVisibleProsets().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		if (!model.isApplicableAt(colIndex, rowIndex))
			return "";
		return getAssignType(colIndex, rowIndex);
	}

	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
		if (!model.isApplicableAt(colIndex, rowIndex))
			return;

		if (!model.isCustomProsetAt(colIndex, rowIndex))
			return;

		// Blank input means unassigned; any other value must match an AssignType constant name
		// exactly, or tryOf comes back empty and the result is null. For example "assigned" maps
		// to AssignType.assigned, while "yes" maps to null.
		AssignType newValue2 = Dtils.isBlank(newValue) ? AssignType.unassigned
				: Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);

		// Unparseable input only beeps; the model is left unchanged.
		if (newValue2 == null) {
			UiUtils.beep2();
			return;
		}

		model.setAssignType(colIndex, rowIndex, newValue2);
	}

	private AssignType getAssignType(int colIndex, int rowIndex) {
		return model.getAssignType(colIndex, rowIndex);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {

		// A non-applicable cell gets this single label and none of the labels below.
		if (!model.isApplicableAt(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_NULL3");
			return;
		}

		// A non-custom proset gets an extra label, but its cell still receives the
		// assigned/unassigned and alignment labels that follow.
		if (!model.isCustomProsetAt(colIndex, rowIndex))
			configLabels.addLabel("REALFIRE_NULL2");

		if (getAssignType(colIndex, rowIndex) == AssignType.unassigned) {
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		} else
			configLabels.addLabel("REALFIRE_ASSIGNED");

		configLabels.addLabel("REALFIRE_HALIGN_CENTER");

		// At most one of these labels is added, in priority order: error, then changed, then mixed
		// row. The mixed-row check runs only while highlightRows is on and looks at the whole row,
		// so an unchanged, error-free cell in a row where the prosets disagree still gets
		// HIGHLIGHT3.
		if (model.hasErrorsAt(colIndex, rowIndex))
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		else if (model.isChangedAt(colIndex, rowIndex))
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		else if (highlightRows)
			if (model.isFieldMixedAt(rowIndex))
				configLabels.addLabel("REALFIRE_HIGHLIGHT3");
	}

	@Override
	public String getCellText(int colIndex, int rowIndex) {
		return model.getErrorMessage(colIndex, rowIndex);
	}

	public PermissionsBodyProvider setLabelSource(TablePanel labelSource) {
		this.labelSource = labelSource;
		return this;
	}

	/**
	 * Affects only the labels computed after this call.
	 */
	public void setHighlightRows(boolean highlightRows) {
		this.highlightRows = highlightRows;
	}
}
