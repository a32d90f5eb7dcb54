/*
 * Keeps one CustomFieldBuilder per table row, with a blank row always at the end for the next
 * field. Each cell edit writes the column's header and value into its builder and may append a new
 * blank row. On OK the rows are cleaned and validated, turned into CustomField metadata and
 * deployed in one call under a progress monitor. Success refreshes the object describes and closes
 * the dialog, while failure writes each row's errors back into that row and keeps the dialog open.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.DialogMode;
import com.sforce.soap.metadata.CustomField;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits CustomFieldBuilder rows for new fields of an object and deploys them as CustomField
 * metadata to the connection. Rows start on the given object; the Object column may name another.
 */
public class NewFieldDialog extends BaseDialog {

	private SalesforceConnection connection;
	private String sobjectName;
	private DialogMode mode;
	private List<CustomFieldBuilder> fields = new ArrayList<>();
	private List<ColumnSpec> columns;
	private DataTable<CustomFieldBuilder> fieldsTable;

	public NewFieldDialog(Shell parentShell, SalesforceConnection connection, String sobjectName, DialogMode mode) {
		super(parentShell, "NewFieldDialog", true);
		this.connection = connection;
		this.sobjectName = sobjectName;
		// A null mode counts as add, which also decides the text of the OK button.
		this.mode = Dtils.firstNotNull(mode, DialogMode.add);
		// Column specs are built once per dialog from the connection; toMetadata and validation
		// use this same list.
		this.columns = FieldSpecs.fieldColumns(connection);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Dtils.isBlank(sobjectName) ? "Add new Fields" : "Add new Fields to " + sobjectName);
		Composite main = (Composite) super.createDialogArea(parent);

		Composite panel = new DisposableComposite(main, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The table must exist before addRow runs, because addRow reads its selection. The toolbar
		// lambdas read fieldsTable only when they are used, so the toolbar can be created first.
		createToolbar(panel);
		createTable(panel);
		addRow();

		return main;
	}

	private void createTable(Composite panel) {
		DatatableConfig<CustomFieldBuilder> config = new DatatableConfig<>();
		config.setHeaderVisible(true);
		config.setLocked(true);
		// Deploy errors of a row are kept in its field order and shown here.
		config.addColumn("Status/Errors", ColumnType.text, 200, f -> Dtils.toCsv(f.getFieldOrder())).setEnabled(false)
				.setOptionsProvider(MetadataBuilder::getFieldOrder);
		// Each column reads and writes the builder attribute named by its header, and every write
		// goes through validateRows.
		for (ColumnSpec spec : columns) {
			String header = spec.getHeader();
			DataTableColumn<CustomFieldBuilder> column = config.addColumn(header, spec.getType(),
					spec.getWidth(), f -> f.getValue(header));
			column.setConverter((builder, value) -> {
				builder.setAttribute(header, value);
				validateRows();
			});
			if (spec.getValueMap() != null) {
				// The options are the value map's values in natural order; its keys are not
				// offered.
				column.setOptions(spec.getValueMap().values().stream().sorted().collect(Collectors.toList()));
			}
			if (header.equals("Picklist Values")) {
				column.setCellEditor(new PicklistCellEditor());
			}
			// Multiline columns are hidden from the grid.
			column.setHidden(spec.isMultiline());
		}
		fieldsTable = new DataTable<>(panel, config);
	}

	private void createToolbar(Composite panel) {
		ActionToolBar actionToolBar = new ActionToolBar(panel);
		actionToolBar.addDataSearch(text -> fieldsTable.filterRows(text));
		actionToolBar.addFieldsSearch(text -> fieldsTable.filterColumns(text));
		actionToolBar.addAddItem(this::addRow);
		actionToolBar.addDeleteRowItem(this::removeSelected);
		actionToolBar.addCloneItem(this::duplicateSelected);
	}

	/** Appends a blank row once every row has a label. */
	private void validateRows() {
		// Keeps a spare row: once no row has a blank label, for example when both of two rows are
		// labelled, a third empty row is added.
		if (fields.stream().noneMatch(f -> Dtils.isBlank(f.getLabel()))) {
			addRow();
		}
	}

	private void addRow() {
		// The current selection is taken before setRows and put back after it, so adding a row
		// leaves the selection where it was.
		DatagridSelection selection = fieldsTable.getTable().getSelection();
		// A new row starts on the dialog's object, which the Object column can change.
		fields.add(new CustomFieldBuilder().setObject(sobjectName));
		fieldsTable.setRows(fields);
		fieldsTable.getTable().setSelection(selection);
	}

	private void removeSelected() {
		// Every row returned by getRows is dropped from fields, matched by key rather than by
		// identity.
		List<String> keys = fieldsTable.getRows().stream().map(CustomFieldBuilder::getKey).collect(Collectors.toList());
		fields = fields.stream().filter(f -> !keys.contains(f.getKey())).collect(Collectors.toList());
		fieldsTable.setRows(fields);
	}

	private void duplicateSelected() {
		if (fieldsTable.getRows().isEmpty()) {
			return;
		}
		List<CustomFieldBuilder> cloned = fieldsTable.getRows().stream().map(CustomFieldBuilder::duplicate)
				.collect(Collectors.toList());
		// The clones go in before the first row returned by getRows: fields A, B, C with rows B
		// give A, B', B, C. If that row is not found in fields, the clones are added at the end.
		int idx = fields.indexOf(fieldsTable.getRows().get(0));
		fields.addAll(idx < 0 ? fields.size() : idx, cloned);
		fieldsTable.setRows(fields);
	}

	@Override
	protected void okPressed() {
		// A false result keeps the dialog open so the rows can be corrected.
		if (!UiUtils.getOrDefault(this::deployFields, false)) {
			return;
		}
		super.okPressed();
	}

	private boolean deployFields() {
		if (!validateFields()) {
			return false;
		}
		// Errors from an earlier attempt are cleared first, so the table shows only this deploy's
		// errors.
		fields.forEach(CustomFieldBuilder::clearFieldOrder);
		fieldsTable.clearSelection();

		// The full name of a custom field is Object.Field__c.
		List<CustomField> metadata = fields.stream().map(f -> {
			CustomField field = (CustomField) f.toMetadata(columns);
			field.setFullName(f.getObjectName() + "." + f.getApiName());
			return field;
		}).collect(Collectors.toList());

		// The deploy and the describe reload both run inside the progress call. Describes are
		// reloaded only on success, and only once per distinct object.
		DeployResult result = UiUtils.runWithProgressResult("Deploying " + metadata.size() + " Fields...",
				IProgressMonitor.UNKNOWN, monitor -> {
					DeployResult r = connection.getMetadataManager().deployMetadata(MetadataType.CustomField,
							metadata, monitor);
					if (r.isSuccess()) {
						// reload the describes so the new fields show up
						fields.stream().map(CustomFieldBuilder::getObjectName).distinct()
								.forEach(o -> connection.getObjectDetailsNoCache(o, true));
					}
					return r;
				});

		// Errors are looked up by the same Object.ApiName full name used for the deploy, so each
		// row gets only its own errors.
		if (!result.isSuccess()) {
			UiUtils.showError("Error Deploying Fields", result.getErrorDetails());
			for (CustomFieldBuilder f : fields) {
				f.setFieldOrder(result.getErrors(f.getObjectName() + "." + f.getApiName()));
			}
			fieldsTable.clearSelection();
			return false;
		}

		// One field gives "Field Created", while three give "3 fields have been created
		// successfully".
		UiUtils.showInfoDialog(metadata.size() == 1 ? "Field Created" : "Fields Created",
				metadata.size() == 1 ? "Field has been created successfully"
						: metadata.size() + " fields have been created successfully");
		return true;
	}

	private boolean validateFields() {
		// The trailing blank row (no label and no api name) is dropped when there are others.
		if (fields.size() > 1) {
			fields = fields.stream().filter(f -> Dtils.isNotBlank(f.getApiName()) || Dtils.isNotBlank(f.getLabel()))
					.collect(Collectors.toList());
			fieldsTable.setRows(fields);
		}
		if (fields.isEmpty()) {
			setErrorMessage("Please enter one or more fields!");
			return false;
		}
		fields.forEach(CustomFieldBuilder::clearFieldOrder);
		// A non-blank result is the error text; it is shown in the dialog header and stops the
		// deploy.
		String err = FieldSpecs.validateRows(columns, fields);
		if (Dtils.isNotBlank(err)) {
			setErrorMessage(err);
			return false;
		}
		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Both buttons use the standard ids, so OK goes to okPressed and Cancel closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, mode == DialogMode.add ? "Add Fields" : "Update Fields", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Starting size of 1200 by 800 pixels.
		return new Point(1200, 800);
	}
}
