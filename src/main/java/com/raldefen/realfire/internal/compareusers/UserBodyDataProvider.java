/*
 * Supplies the body cells of the comparison grid from a CompareUsersModel: rows are the model's
 * filtered items and columns its filtered users. A cell's displayed value and its NatTable config
 * labels come from the same model lookups, and cells that do not apply are shown blank and
 * labelled REALFIRE_NULL3. Highlighting stays off until setHighlight turns it on.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.common.datatable.Alignment;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersBaseAccess;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class UserBodyDataProvider implements RowDataDefaults, IConfigLabelAccumulator
{
	private CompareUsersModel model;
	private TablePanel grid;
	private boolean highlight;

	public UserBodyDataProvider(CompareUsersModel model) {
		this.model = model;
	}
	
	public int getRowCount() {
		return model.getFilteredItems().size();
	}
	
	@Override
	public int getColumnCount() {
		return model.getFilteredUsers().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		// Cells that do not apply to a user, and null values, both show as an empty string.
		if(!model.isApplicable(colIndex,rowIndex)) {
			return "";
		}
		Object value = model.getValue(colIndex,rowIndex);
		if(value == null) {
			return "";
		}
		return value;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
	}
	
	@Override
	public void accumulateConfigLabels(LabelStack labels, int colIndex, int rowIndex) {
		if(!model.isApplicable(colIndex,rowIndex)) {
			labels.addLabel("REALFIRE_NULL3");
			return;
		}

		Object value = model.getValue(colIndex,rowIndex);
		// The highlight depends on the whole row's item, so with the toggle on, every applicable
		// cell of a row whose users differ is marked, not only the differing ones.
		if(highlight && model.hasMixedValues(model.getItem(rowIndex))) {
			labels.addLabel("REALFIRE_HIGHLIGHT3");
		}
		// Every applicable cell is centred; access objects then add their own labels, Booleans map
		// to a true or false label, and other values get no further labels.
		labels.addLabel(Alignment.center.getLabel());
		if(value instanceof CompareUsersBaseAccess) {
			((CompareUsersBaseAccess)value).getDatagridLabels().forEach(label -> labels.addLabel(label));
		}
		else if(value instanceof Boolean) {
			if((Boolean)value) {
				labels.addLabel("REALFIRE_BOOLEAN_TRUE");
			}
			else {
				labels.addLabel("REALFIRE_BOOLEAN_FALSE");
			}
		}
	}

	@Override
	public String getCellText(int colIndex, int rowIndex) {
		// Surrounding whitespace from the model's description is trimmed before display.
		return model.getCellDescription(colIndex, rowIndex).trim();
	}
	
	public UserBodyDataProvider setGrid(TablePanel grid) {
		this.grid = grid;
		return this;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}
}
