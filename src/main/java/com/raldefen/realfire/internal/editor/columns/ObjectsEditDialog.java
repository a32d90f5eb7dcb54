/*
 * Edits a list of new custom objects in a grid and deploys them to the connection picked in the
 * combo. Each row is a CustomObjectBuilder whose cells are read and written by header through the
 * column specs from FieldSpecs; the same specs drive CSV import and template export, so the files
 * round-trip. Edits, toolbar actions and imports change the shared objects list and then push it
 * back with setRows. On OK the rows are pruned, validated, turned into metadata and deployed; a
 * failure keeps the dialog open and shows per-object errors in the first column.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.csveditor2.CsvDocument;
import com.raldefen.realfire.internal.editor.csveditor2.CsvRecord;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.DialogMode;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ObjectsEditDialog extends BaseDialog {

	private List<CustomObjectBuilder> objects;
	private SalesforceConnection connection;
	private DataTable<CustomObjectBuilder> objectsTable;
	private ConnectionCombo connectionCombo;
	private DialogMode mode;
	private boolean addMode = true;
	private ConnectionPanel connectionPanel;
	private List<ColumnSpec> columns;

	public ObjectsEditDialog(Shell parentShell, SalesforceConnection connection,
			List<CustomObjectBuilder> objectBuilders, DialogMode mode) {
		super(parentShell, "ObjectsEditDialog", true);

		this.connection = connection;
		// A null mode falls back to add.
		this.mode = Dtils.firstNotNull(mode, DialogMode.add);
		this.objects = UiUtils.nullToEmptyList(objectBuilders);
		this.columns = FieldSpecs.customObjectColumns();

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Add new Objects");
		Composite main = (Composite) super.createDialogArea(parent);

		connectionPanel = new ConnectionPanel(main, connection);

		Composite connPanel = new DisposableComposite(connectionPanel, SWT.NONE, 2);
		new Label(connPanel, SWT.NONE).setText("Connection");
		connectionCombo = new ConnectionCombo(connPanel);
		connectionCombo.setSelectionListener(connectionPanel::setConnection);

		Composite panel = new DisposableComposite(connPanel, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		createToolbar(panel);
		createTable(panel);
		// Runs after createTable because it writes into objectsTable; the grid never starts empty.
		ensureRow();

		return main;
	}

	private void ensureRow() {
		if (objects.isEmpty()) {
			objects.add(new CustomObjectBuilder());
		}
		objectsTable.setRows(objects);
	}

	private void createTable(Composite panel) {
		DatatableConfig<CustomObjectBuilder> config = new DatatableConfig<>();
		config.setHeaderVisible(true);
		config.setLocked(true);
		// The first column shows the builder's field order as CSV and is read-only; after a failed
		// deploy that list holds the object's errors, which is why the header reads Status/Errors.
		config.addColumn("Status/Errors", ColumnType.text, 200, obj -> Dtils.toCsv(obj.getFieldOrder())).setEnabled(false)
				.setOptionsProvider(MetadataBuilder::getFieldOrder);
		for (ColumnSpec spec : columns) {
			String header = spec.getHeader();
			DataTableColumn<CustomObjectBuilder> column = config.addColumn(header, spec.getType(),
					spec.getWidth(), obj -> obj.getValue(header));

			// Every edit stores the value and then rechecks labels, so typing a label into the
			// last blank row appends a fresh blank row below it.
			column.setConverter((builder, value) -> {
				builder.setAttribute(header, value);
				validateRows();
			});

			if (spec.getValueMap() != null) {
				// The choices offered are the map's values sorted alphabetically; the keys are not
				// shown.
				List<String> options = spec.getValueMap().values().stream().sorted().collect(Collectors.toList());
				column.setOptions(options);
			}
			// Multiline specs still get a column, but it is hidden in the grid.
			column.setHidden(spec.isMultiline());
		}

		objectsTable = new DataTable<>(panel, config);
	}

	// Appends a new blank row once every row has a label.
	private void validateRows() {
		Optional<CustomObjectBuilder> invalid = objects.stream().filter(f -> Dtils.isBlank(f.getLabel())).findAny();
		if (!invalid.isPresent()) {
			addRow();
		}
	}

	private void createToolbar(Composite panel) {
		ActionToolBar actionToolBar = new ActionToolBar(panel);
		actionToolBar.addDataSearch((text -> objectsTable.filterRows(text)));
		actionToolBar.addFieldsSearch(text -> {
			objectsTable.filterColumns(text);
		});
		actionToolBar.addAddItem(this::addRow);
		actionToolBar.addDeleteRowItem(this::removeSelected);
		actionToolBar.addCloneItem(this::duplicateSelected);

		actionToolBar.addSeparator().addMenuItem("Import", null, menu -> {
			menu.addItem("Objects from Csv", () -> importCsv());
			menu.addSeparator();
			menu.addItem("Download Empty Template", () -> exportTemplate(false));
			menu.addItem("Download Template with Objects", () -> exportTemplate(true));
		});

	}

	private void addRow() {
		// The selection is saved and restored because setRows replaces the grid contents.
		DatagridSelection selection = objectsTable.getTable().getSelection();
		objects.add(new CustomObjectBuilder());
		objectsTable.setRows(objects);
		objectsTable.getTable().setSelection(selection);
	}

	private void removeSelected() {
		// Rows are matched by key rather than by identity, and objects is rebuilt as a new list
		// instead of being edited in place.
		List<String> keys = objectsTable.getRows().stream().map(CustomObjectBuilder::getKey)
				.collect(Collectors.toList());
		objects = objects.stream().filter(f -> !keys.contains(f.getKey())).collect(Collectors.toList());
		objectsTable.setRows(objects);
	}

	private void duplicateSelected() {
		System.out.println("Duplicating rows");
		if (objectsTable.getRows().isEmpty()) {
			return;
		}
		// Rows are deep-copied through JSON, so clones share no state with their originals, and
		// each clone gets a key of its own, so removing one row leaves the other.
		List<CustomObjectBuilder> cloned = objectsTable.getRows().stream()
				.map(e -> (CustomObjectBuilder) JsonMapper.INSTANCE.deepClone(e).setKey(UiUtils.randomUuid()))
				.collect(Collectors.toList());

		// Clones go in just before the first of the table's rows within objects, so with rows
		// A,B,C and B,C cloned the list becomes A,B',C',B,C.
		int idx = objects.indexOf(objectsTable.getRows().get(0));
		objects.addAll(idx, cloned);
		objectsTable.setRows(objects);
	}

	@Override
	protected void okPressed() {
		// The dialog closes only when deployObjects returns true; UiUtils.getOrDefault is given
		// false as the fallback result.
		boolean success = UiUtils.getOrDefault(this::deployObjects, false);
		if (!success) {
			return;
		}
		super.okPressed();
	}

	private boolean deployObjects() {
		if (!validateObjects()) {
			return false;
		}
		// Field order doubles as the error list, so it is emptied before the builders are
		// converted.
		objects.forEach(CustomObjectBuilder::clearFieldOrder);
		objectsTable.clearSelection();

		// Each builder becomes a metadata object through the same column specs the grid uses.
		List objects2 = objects.stream().map(f -> f.toMetadata(columns))
				.collect(Collectors.toList());

		// The target is the combo's connection, which can differ from the one the dialog was
		// opened with.
		SalesforceConnection targetConnection = connectionCombo.getSelectedConnectionDetails();
		DeployResult result = UiUtils.runWithProgressResult("Deploying " + objects2.size() + " Objects...",
				IProgressMonitor.UNKNOWN, monitor -> {
					DeployResult r2 = targetConnection.getMetadataManager().deployMetadata(MetadataType.CustomObject,
							objects2, monitor);
					if (r2.isSuccess()) {
						// After a successful deploy the object list is fetched again with true,
						// still inside the progress task, before the result is returned.
						targetConnection.getSobjectsList(true);
					}
					return r2;
				});

		if (!result.isSuccess()) {
			UiUtils.showError("Error Deploying Objects", result.getErrorDetails());

			// Each builder's field order is replaced with the errors reported for its API name,
			// which the Status/Errors column then shows.
			for (CustomObjectBuilder obj : objects) {
				obj.setFieldOrder(result.getErrors(obj.getApiName()));
			}

			objectsTable.clearSelection();
			return false;
		}

		// The count comes from the metadata list, which matches the pruned row count.
		if (objects2.size() == 1) {
			UiUtils.showInfoDialog("Object Created", "Object has been created successfully");
		} else {
			UiUtils.showInfoDialog("Objects Created", objects2.size() + " objects have been created successfully");
		}

		return true;
	}

	private boolean validateObjects() {
		if (objects.isEmpty()) {
			setErrorMessage("Please enter one or more objects!");
			return false;
		}

		// With more than one row, rows whose API name and label are both blank are dropped; a
		// single row is kept even when blank so FieldSpecs.validateRows can report it.
		if (objects.size() > 1) {
			objects = objects.stream()
					.filter(
							f -> Dtils.isNotBlank(f.getApiName()) || Dtils.isNotBlank(f.getLabel()))
					.collect(Collectors.toList());
			objectsTable.setRows(objects);
		}

		objects.forEach(CustomObjectBuilder::clearFieldOrder);
		// A non-blank string from FieldSpecs.validateRows is the error message; a blank result
		// means the rows passed.
		String err = FieldSpecs.validateRows(columns, objects);
		if (Dtils.isNotBlank(err)) {
			setErrorMessage(err);
			return false;
		}

		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, addMode ? "Add Objects" : "Update Objects", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 800);
	}

	private void importCsv() {
		String importFile = UiUtils.chooseOpenFile("*", Dtils.listOf("csv"));
		if (Dtils.isBlank(importFile)) {
			return;
		}

		// Imported rows are appended to the current list, including any blank starter row, and
		// each spec header is looked up as a CSV column name.
		CsvDocument load = new CsvDocument().load(new File(importFile));
		for (CsvRecord csvRecord : load.getRows()) {
			CustomObjectBuilder object = new CustomObjectBuilder();
			objects.add(object);

			for (ColumnSpec spec : FieldSpecs.customObjectColumns()) {
				object.setAttribute(spec.getHeader(), csvRecord.getValue(spec.getHeader()));
			}
		}
		objectsTable.setRows(objects);
	}

	private void exportTemplate(boolean addObjects) {
		String exportFile = UiUtils.chooseSaveFile("new-objects-template.csv", Dtils.listOf("csv"));

		if (Dtils.isBlank(exportFile)) {
			return;
		}

		// The header row comes from the same specs the import reads, so a saved template loads
		// back as is. With addObjects false only the header row is written.
		CsvDocument doc = new CsvDocument(FieldSpecs.customObjectColumns().stream().map(ColumnSpec::getHeader)
				.collect(Collectors.toList()));

		if (addObjects) {
			for (CustomObjectBuilder object : objects) {
				CsvRecord row = new CsvRecord();
				for (ColumnSpec spec : FieldSpecs.customObjectColumns()) {
					row.setValue(spec.getHeader(), object.getValue(spec.getHeader()));
				}
				doc.addRow(row);
			}
		}

		doc.save(new File(exportFile));
		UiUtils.openFileInEditor2(exportFile);
	}
}
