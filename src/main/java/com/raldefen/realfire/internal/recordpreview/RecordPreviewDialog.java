/*
 * Dialog for editing which fields the record preview shows for each object, one table row per
 * object with its field list. It works on the value returned by JsonMapper.deepClone of the given
 * settings, and callers read the edited result through getSettings. Toolbar actions filter rows,
 * add a placeholder row, delete selected rows and pick fields through FieldPickerDialog; each
 * action changes settings and then calls refresh to reload the table from settings.getEntries().
 */
package com.raldefen.realfire.internal.recordpreview;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.PairConsumer;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.DataOperation;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.fields.FieldPickerDialog;
import com.raldefen.realfire.internal.fields.FieldPickerOptions;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewSettings;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RecordPreviewDialog extends BaseDialog {
	private DatatableViewer<RecordPreviewFields> table;
	private ActionToolBar toolBar;
	private RecordPreviewSettings settings;
	private String title;
	private String message;

	public RecordPreviewDialog(Shell shell, String title, String message, RecordPreviewSettings settings) {
		super(shell, RecordPreviewDialog.class.getSimpleName(), true);
		this.title = title;
		this.message = message;
		this.settings = JsonMapper.INSTANCE.deepClone(settings);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The toolbar is built before the table because the table's message sink writes to
		// toolBar, while the toolbar's lambdas read table only when clicked, after buildTable has
		// set it.
		Composite container = (Composite) super.createDialogArea(parent);
		MarginDisposableComposite composite = new MarginDisposableComposite(container);

		buildToolBar(composite);
		buildTable(composite);

		setTitle(title);
		setMessage(Dtils.firstNotBlank(message, "Add preview fields for each of the object. You can just enter Field names directly or you can easily pick fields from Objects using Pick Fields toolbar action."));

		// Must follow buildTable, since refresh pushes entries into table.
		refresh();

		return container;
	}

	private void buildToolBar(Composite parent) {
		toolBar = new ActionToolBar(parent);
		toolBar.addDataSearch(s -> table.setFilterText(s));
		toolBar.addNewRecordItem(() -> addObject());
		toolBar.addDeleteRowItem(() -> deleteEntry());
		toolBar.addSeparator();

		toolBar.addIconItem(null, "Pick Fields", "Pick fields from Connection/Object", this::pickFields);
		toolBar.addSeparator();
		toolBar.addBlankStatusLabel();
	}

	/**
	 * The dialog gets no connection or object, so the user chooses both; several fields,
	 * relationships and formulas may be selected. Any return code other than zero means the dialog
	 * was not confirmed and nothing changes.
	 */
	private void pickFields() {
		FieldPickerOptions options = new FieldPickerOptions();
		options.setSource(DataOperation.export);
		options.setShowRelationships(true);
		options.setShowFormulas(true);
		options.setMultiple(true);

		FieldPickerDialog dialog = new FieldPickerDialog(UiUtils.getModalShell(), null, null, options);

		if (!UiUtils.isZero(dialog.open())) {
			return;
		}

		SobjectDetails sobject = dialog.getSobject();
		List<String> fields = dialog.getSelectedFields();

		// Objects are matched by name ignoring case: picking from account when an Account entry
		// exists appends the fields to that entry, otherwise a new entry is added for the object.
		RecordPreviewFields recordFields = settings.getEntries()
			.stream()
			.filter(p -> p.getSobject().equalsIgnoreCase(sobject.getName()))
			.findAny()
			.orElse(null);

		if (recordFields != null) {
			recordFields.addFields(fields);
		} else {
			RecordPreviewFields newEntry = new RecordPreviewFields().setSobject(sobject.getName()).setFields(fields);
			settings.addEntry(newEntry);
		}

		refresh();

	}

	private void addObject() {
		// Adds a row with a placeholder object name for the user to overwrite in the editable
		// Object column.
		settings.addEntry(new RecordPreviewFields().setSobject("<object name>"));
		refresh();
	}

	private void refresh() {
		table.setItems(settings.getEntries());
	}

	private void deleteEntry() {
		// Without a selected row the delete action does nothing.
		if (!table.hasSelection()) {
			return;
		}

		settings.delete(table.getSelectedItems());
		refresh();
	}

	private void buildTable(Composite parent) {
		DatatableConfig<RecordPreviewFields> config = new DatatableConfig<>();
		config.setHeaderVisible(true);
		config.setResizable(false);
		config.setMessageSink(s -> toolBar.setStatusMessage(s));
		config.setName(getClass().getCanonicalName());
		config.setItemLabel("Entries");

		// The Object column shows an empty string for a missing name, and its converter writes the
		// edited cell back into the entry as a string.
		DataTableColumn objectCol = config.addColumn("Object", ColumnType.text, 200, s -> Dtils.emptyIfNull(s.getSobject()));
		objectCol.setEnabled(true);
		objectCol.setConverter((PairConsumer<RecordPreviewFields, Object>) (s, v) -> s.setSobject(TypeUtils.toString(v)));

		// Fields are shown through Dtils.toSpacedCsv and edited text is split back into the list
		// through Dtils.fromCsv, so typing a comma-separated list replaces the entry's fields.
		DataTableColumn fieldCol = config.addColumn("Fields", ColumnType.text, 600, s -> Dtils.toSpacedCsv(s.getFields()));
		fieldCol.setEnabled(true);
		fieldCol.setConverter((PairConsumer<RecordPreviewFields, Object>) (s, v) -> s.setFields(Dtils.fromCsv(TypeUtils.toString(v))));

		table = new DatatableViewer<>(parent, config);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	public RecordPreviewSettings getSettings() {
		return settings;
	}

}
