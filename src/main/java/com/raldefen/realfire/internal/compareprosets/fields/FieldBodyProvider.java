/*
 * Feeds the body of a NatTable grid where each row is a visible field and each column a visible
 * proset, reading everything from a shared FieldPermissionModel. Cells hold no data value: the
 * text shown comes from the model's cell message, and styling comes from config labels. An
 * unavailable cell gets a single marker label. Any other cell gets centring, at most one state
 * label and exactly one access label. The mixed-access highlight applies only after
 * setHighlightActive(true) has been called.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class FieldBodyProvider implements RowDataDefaults, IConfigLabelAccumulator {

	private FieldPermissionModel model;
	/**
	 * While false, rows whose prosets disagree on access get no REALFIRE_HIGHLIGHT3 label.
	 */
	private boolean highlightActive;

	public FieldBodyProvider(FieldPermissionModel model) {
		this.model = model;
	}

	/**
	 * Follows the model's filtered field list, so the row count changes after applyFilter.
	 */
	public int getRowCount() {
		return model.getVisibleFields().size();
	}

	@Override
	public int getColumnCount() {
		return model.getVisibleProsets().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		return null;
	}

	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
	}

	private FieldPermission getPermission(int colIndex, int rowIndex) {
		return model.getPermission(colIndex, rowIndex);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
		// Returning here matters because getPermission returns null for an unavailable cell, and
		// perm is dereferenced below.
		if (!model.isAvailable(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_NULL3");
			return;
		}
		FieldPermission perm = getPermission(colIndex, rowIndex);
		model.getVisibleProsets().get(colIndex).isCustom();

		configLabels.addLabel("REALFIRE_HALIGN_CENTER");

		// Error outranks a pending change, and a change outranks the mixed-access highlight, so a
		// cell carries at most one of these three labels.
		if (model.isErrored(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		} else if (model.isChanged(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		} else if (highlightActive && model.hasMixedAccess(rowIndex)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT3");
		}

		// Edit is tested first, so a permission with both flags set gets only ACCESS_WRITE.
		if (perm.isEdit())
			configLabels.addLabel("ACCESS_WRITE");
		else if (perm.isRead())
			configLabels.addLabel("ACCESS_READ");
		else
			configLabels.addLabel("ACCESS_NONE");
	}

	@Override
	public String getCellText(int colIndex, int rowIndex) {
		return model.getCellMessage(colIndex, rowIndex);
	}

	public void setHighlightActive(boolean highlightActive) {
		this.highlightActive = highlightActive;
	}

}
