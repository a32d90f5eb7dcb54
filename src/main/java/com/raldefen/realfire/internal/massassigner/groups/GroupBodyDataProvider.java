/*
 * Feeds the body cells of the group grid from the model. Each cell's value is its AssignType,
 * edits go back through setAssignType, and config labels choose the cell's style. Row and column
 * counts follow the model's filtered lists, so they change after each filter call.
 */
package com.raldefen.realfire.internal.massassigner.groups;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class GroupBodyDataProvider implements RowDataDefaults, IConfigLabelAccumulator {

	private GroupAssignmentModel model;
	private TablePanel selectionLayer;
	
	public GroupBodyDataProvider(GroupAssignmentModel model) {
		this.model = model;
	}
	
	@Override
	public int getRowCount() {
		return model.getFilteredUsers().size();
	}

	@Override
	public int getColumnCount() {
		return model.getFilteredGroups().size();
	}
	
	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return getAssignType(columnIndex, rowIndex);
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// A blank value means unassigned. Text that is not an AssignType name beeps and leaves the
		// cell unchanged.
		AssignType newType = (AssignType) 
				(Dtils.isBlank(newValue) ? AssignType.unassigned: Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null));
		if(newType == null) {
			UiUtils.beep2();
			return;
		}
		
		model.setAssignType(columnIndex, rowIndex, newType);
	}

	private AssignType getAssignType(int columnIndex, int rowIndex) {
		AssignType type = model.getAssignType(columnIndex, rowIndex);
		return type;
	}
	
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnIndex, int rowIndex) {
		
		// Every cell gets exactly one of the assigned or unassigned labels, plus center alignment.
		if(getAssignType(columnIndex, rowIndex) == AssignType.unassigned) {
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		}
		else {
			configLabels.addLabel("REALFIRE_ASSIGNED");
		}
		
		// center align
		configLabels.addLabel("REALFIRE_HALIGN_CENTER");	
		
		// The error label takes priority, so a changed cell that has errors shows only the error
		// style.
		if(model.hasError(columnIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		}
		else if(model.isChanged(columnIndex, rowIndex)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		}
		
	}

	@Override
	public String getCellText(int columnIndex, int rowIndex) {
		return model.getErrorText(columnIndex, rowIndex);
	}

	public GroupBodyDataProvider setSelectionLayer(TablePanel grid) {
		this.selectionLayer = grid;
		return this;
	}
}
