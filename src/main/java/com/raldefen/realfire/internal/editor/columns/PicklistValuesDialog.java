/*
 * Read-only dialog listing a field's picklist values in a four-column table, with only a Close
 * button. configureShell puts the field's label in the window title. createDialogArea fills the
 * table once from field.getPicklistValues, so the dialog does not show later changes.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.PersistentDialog;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PicklistValuesDialog extends PersistentDialog {

	private final SobjectField field;

	public PicklistValuesDialog(Shell parentShell, SobjectField field) {
		super(parentShell);
		this.field = field;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Picklist Values for " + field.getLabel());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite)super.createDialogArea(parent);
		mainArea.setLayout(UiUtils.createGridLayout(1, 5, 0));

		DatatableConfig<PicklistValue> config = new DatatableConfig<>();
		// The simple class name names this table's config, apart from the panel tables, which use
		// their own class names.
		config.setName(getClass().getSimpleName());
		config.addColumn("Label", ColumnType.text, 200, PicklistValue::getLabel);
		config.addColumn("Value", ColumnType.text, 200, PicklistValue::getValue);
		config.addColumn("Default", ColumnType.boolean_, 100, PicklistValue::isDefaultValue);
		config.addColumn("Active", ColumnType.boolean_, 100, PicklistValue::isActive);

		DatatableViewer<PicklistValue> table = new DatatableViewer<>(mainArea, config);
		table.setItems(field.getPicklistValues());
		table.setLayoutData(UiUtils.createFillGridData());
		// The table gets focus at once, so keyboard navigation works without a click.
		table.setFocus();

		return mainArea;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the default button and uses CANCEL_ID, so closing the dialog always returns the
		// cancel code.
		createButton(parent, IDialogConstants.CANCEL_ID, "Close", true);
	}

	protected Point getInitialSize() {
		// Size settings stored by PersistentDialog win. Only when none exist does the dialog open
		// at 512 by 338.
		return hasSettings()? super.getInitialSize() :new Point(512, 338);
	}
}
