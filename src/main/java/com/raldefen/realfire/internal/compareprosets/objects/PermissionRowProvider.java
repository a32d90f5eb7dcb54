/*
 * Presents an ObjectPermissions matrix to a NatTable body as a grid with one row per visible
 * object and one column per visible proset. Each cell is tagged with config labels for styling.
 * The labels mark availability, error, change and conflict state, plus one label per permission
 * flag.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class PermissionRowProvider implements RowDataDefaults, IConfigLabelAccumulator {

	private ObjectPermissions matrix;
	private boolean highlightRows;

	public PermissionRowProvider(ObjectPermissions matrix) {
		this.matrix = matrix;
	}

	@Override
	public int getRowCount() {
		return matrix.getVisibleObjects().size();
	}

	@Override
	public int getColumnCount() {
		return matrix.getVisibleProsets().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		return getPermission(colIndex, rowIndex);
	}

	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
	}

	private ObjectPermission getPermission(int colIndex, int rowIndex) {
		return matrix.getPermission(colIndex, rowIndex);
	}

	/**
	 * An unavailable cell gets only the null label and returns early, so it receives none of the
	 * flag labels below.
	 */
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
		if (!matrix.isAvailableAt(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_NULL3");
			return;
		}

		ObjectPermission permission = getPermission(colIndex, rowIndex);
		Proset proset = matrix.getVisibleProsets().get(colIndex);
		proset.isCustom();

		configLabels.addLabel("REALFIRE_HALIGN_CENTER");

		// At most one highlight applies, in this order: error, then unsaved change, then row
		// conflict. The conflict check runs only when row highlighting is on.
		if (matrix.isErroredAt(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		} else if (matrix.isChangedAt(colIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		} else if (highlightRows) {
			if (matrix.hasConflictAt(rowIndex)) {
				configLabels.addLabel("REALFIRE_HIGHLIGHT3");
			}
		}

		// Each flag adds exactly one of its two labels, so a label-driven painter such as
		// LabeledImagePainter can pick one image per flag.
		configLabels.addLabel("OBJECT_SECURITY_IMAGE");
		configLabels.addLabel(permission.isCreate() ? "CREATE" : "NO_CREATE");
		configLabels.addLabel(permission.isRead() ? "READ" : "NO_READ");
		configLabels.addLabel(permission.isEdit() ? "UPDATE" : "NO_UPDATE");
		configLabels.addLabel(permission.isDelete() ? "DELETE" : "NO_DELETE");
		configLabels.addLabel(permission.isViewAll() ? "VIEWALL" : "NO_VIEWALL");
		configLabels.addLabel(permission.isModifyAll() ? "MODIFYALL" : "NO_MODIFYALL");

	}

	@Override
	public String getCellText(int colIndex, int rowIndex) {
		return matrix.getDescriptionAt(colIndex, rowIndex);
	}
	
	public void setHighlightRows(boolean highlightRows) {
		this.highlightRows = highlightRows;
	}

}
