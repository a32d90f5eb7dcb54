/*
 * A read-only text field that shows the selected items, formatted by the given function, with a
 * Select button next to it. The button's SelectButtonListener receives this field and the config.
 * setSelectedItems goes through refreshDisplay, which updates the stored list and the text
 * together.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ListSelectionField<T> extends Composite {
	List<T> selectedItems = new ArrayList<>();
	private Text textField;
	private Function<List<T>, String> formatter;
	private SelectionConfig<T> config;

	public ListSelectionField(Composite parent, Function<List<T>, String> formatter, SelectionConfig<T> config) {
		super(parent, SWT.NONE);
		this.formatter = formatter;
		this.config = config;

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);

		textField = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		textField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
		Button button = new Button(this, SWT.NONE);
		button.addSelectionListener(new SelectButtonListener(this, config));
		button.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		button.setText("Select");
		
		// A null initial selection becomes an empty list.
		selectedItems = Dtils.firstNotNull(config.getInitialSelection(), new ArrayList<>());
		
		refreshDisplay(selectedItems);
	}

	protected void refreshDisplay(List<T> selectedItems) {
		// A null argument is stored as an empty list.
		this.selectedItems = Dtils.firstNotNull(selectedItems, new ArrayList());
		textField.setText(formatter.apply(selectedItems));
	}

	@Override
	protected void checkSubclass() {
		// Subclassing this SWT widget is intended
	}

	public List<T> getSelectedItems() {
		// Returns the stored list itself, not a copy.
		return selectedItems;
	}

	public void setConfigItems(List<T> items) {
		// Replaces the items in the shared config; the current selection and text stay as they
		// are.
		config.setItems(items);
	}
	
	public void setSelectedItems(List<T> items) {
		refreshDisplay(items);
	}
}
