/*
 * One sort row: a field picker limited to sortable fields, Asc and Desc radio buttons, and a
 * toolbar with remove and add items. The picker and both radios report edits through onChange,
 * while the tool items pass this row's fieldName to onRemove or onAdd so the owner manages the
 * rows. getOrderClause turns the current choice into text such as "Name asc".
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class SortPanel2 extends Composite {

	private String fieldName;
	private SalesforceConnection connection;
	private SobjectDetails sobject;
	private FieldPickerText sortFieldPicker;
	private Button ascButton;
	private Button descButton;
	private Runnable onChange;
	

	public SortPanel2(Composite parent, SalesforceConnection connection, SobjectDetails sobject, String fieldName, Runnable onChange, Consumer<String> onAdd, Consumer<String> onRemove) {
		super(parent, SWT.NONE);
		
		this.fieldName = fieldName;
		this.connection = connection;
		this.sobject = sobject;
		this.onChange = onChange;
		
		GridLayout gl = new GridLayout(4, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		setLayout(gl);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		// SobjectField::isSortable restricts the picker to sortable fields; the picker also
		// receives onChange.
		sortFieldPicker = new FieldPickerText(this, connection, sobject, SobjectField::isSortable, onChange);
		sortFieldPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		// SWT radios in one parent are mutually exclusive, and a user switch also sends a
		// selection event to the button losing selection, so onChange can run twice per switch.
		ascButton = new Button(this, SWT.RADIO);
		ascButton.addSelectionListener(new SortAscListener(this, onChange));
		ascButton.setSelection(true);
		ascButton.setText("Asc");
		
		descButton = new Button(this, SWT.RADIO);
		descButton.addSelectionListener(new SortDescListener(this, onChange));
		descButton.setText("Desc");
		
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		
		ToolItem toolItem = new ToolItem(toolBar, SWT.NONE);
		toolItem.addSelectionListener(new RemoveSortListener(this, onRemove, fieldName));
		toolItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/progress_rem.gif"));
		
		ToolItem toolItem_1 = new ToolItem(toolBar, SWT.NONE);
		toolItem_1.addSelectionListener(new AddSortListener(this, onAdd, fieldName));
		toolItem_1.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/add_exc.gif"));
		
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Clears the picker and returns to ascending. Both radios are set explicitly because a
	 * programmatic setSelection does not deselect sibling radios.
	 */
	public void reset() {
		sortFieldPicker.clear();
		ascButton.setSelection(true);
		descButton.setSelection(false);
	}
	
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * True when the picker text is not blank per Dtils.isNotBlank, letting callers skip empty rows
	 * before asking for getOrderClause.
	 */
	public boolean hasSortField() {
		return Dtils.isNotBlank(sortFieldPicker.getText());
	}

	/**
	 * Appends the direction to the picker text as is. For example, Name with Desc gives "Name
	 * desc", and an empty picker gives just " asc".
	 */
	public String getOrderClause() {
		return sortFieldPicker.getText() + 
				(ascButton.getSelection() ? " asc" : " desc"); 
	}

}
