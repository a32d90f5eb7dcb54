/*
 * Edits a column's value through a combo cell editor whose items are the column's options with a
 * "<blank>" entry in front. The combo works with item indexes, so getValue maps the element's
 * value to its option index plus one, and setValue maps the index back to option text. Values that
 * are missing from the list, whether read from the element or typed by the user, are added to the
 * front of the column's options, and the combo items are rebuilt.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CCombo;

public class DataTableComboEditor<T> extends ColumnEditingSupport<T> {

	private DataTableColumn<T> column2;
	private ComboBoxCellEditor comboEditor;
	private CCombo comboControl;

	public DataTableComboEditor(TreeViewer viewer, DataTableColumn<T> column) {
		// The editor has to exist before the superclass constructor runs, so a static factory
		// builds it from the column's current options.
		super(viewer, column, createEditor(viewer, column));
		this.column2 = column;
		comboEditor = (ComboBoxCellEditor) cellEditor;
		comboControl = (CCombo) comboEditor.getControl();
	}

	@Override
	protected Object getValue(Object element) {
		// Index 0 is the "<blank>" entry.
		if (element == null) {
			return 0;
		}
		String text = TypeUtils.toString(super.getValue(element));
		Integer index = column2.getOptions().indexOf(text);
		// With options ["A","B"] a value "B" gives index 1 and returns 2. A value "C" is added in
		// front, making ["C","A","B"], and the method returns 1.
		if (index < 0 && text != null) {
			column2.getOptions().add(0, text);
			comboEditor.setItems(getItems());
			return 1;
		}
		return index + 1;
	}

	@Override
	protected void setValue(Object element, Object userInputValue) {
		Integer index = Integer.valueOf(TypeUtils.toString(userInputValue));
		String text = null;
		// A negative index is taken to mean the combo text matches no item, so the text is read
		// from the control and added as a new option.
		if (index < 0) {
			text = comboControl.getText();
			column2.getOptions().add(0, text);
			comboEditor.setItems(getItems());
		} else if (index == 0) {
			text = null;
		} else {
			// Shifted back by one for "<blank>": index 2 with options ["A","B"] gives "B".
			text = column2.getOptions().get(index - 1);
		}
		super.setValue(element, text);
	}

	private static CellEditor createEditor(TreeViewer viewer, DataTableColumn<?> column) {
		return new ComboBoxCellEditor(viewer.getTree(), buildItems(column));
	}

	private String[] getItems() {
		return buildItems(column2);
	}

	private static String[] buildItems(DataTableColumn<?> column) {

		// Copies the options into a new list, so adding "<blank>" leaves the column's own list
		// unchanged.
		List<String> list = Dtils.listOf(column.getOptions());
		list.add(0, "<blank>");

		return UiUtils.toArray(list);
	}
}
