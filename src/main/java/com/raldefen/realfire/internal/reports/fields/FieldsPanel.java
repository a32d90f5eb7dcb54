/*
 * Builds an SWT panel that shows Salesforce field metadata in a read-only table. The constructor
 * builds the toolbar and a hint. The first setSummaries call replaces the hint with the table, so
 * fieldTable stays null until then. refresh fetches object details in a progress job, flattens
 * their fields into the shared fields list, and returns to the UI thread to call applyFilter.
 * applyFilter loads the list into the table and applies both toolbar search texts.
 */
package com.raldefen.realfire.internal.reports.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.LabelledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.FilterPresets;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * Lists the fields of either one object fixed at construction or the objects chosen in the toolbar
 * picker. The table is created at construction for a fixed object, otherwise on the first picker selection.
 */
public class FieldsPanel extends DisposableComposite {
	private SalesforceConnection connection;

	private ActionToolBar objectPicker;
	private DatatableViewer<SobjectField> fieldTable;

	/**
	 * The objects currently chosen. The picker reads it through a supplier to show the current
	 * selection.
	 */
	private List<SobjectSummary> summaries;
	/**
	 * Fields of every chosen object, flattened into one list. refresh replaces it as a whole,
	 * inside the progress job.
	 */
	private List<SobjectField> fields = new ArrayList<>();

	private boolean singleObject;
	private LabelledPanel hint;
	/**
	 * Parent for the toolbar, hint and table: a ConnectionPanel when an object is fixed, otherwise
	 * this panel itself.
	 */
	private Composite content;

	public FieldsPanel(Composite parent, SalesforceConnection connection, String sobjectName, boolean singleObject) {
		super(parent);
		this.connection = connection;
		// A blank name gives an empty selection. Otherwise the selection is a one-element list
		// built from the connection's summary for that name.
		this.summaries = Dtils.isBlank(sobjectName) ? new ArrayList<>() : Dtils.listOf(connection.getSobjectSummary(sobjectName));
		// The mode comes from whether a name was given, not from the singleObject constructor
		// argument.
		this.singleObject = Dtils.isNotBlank(sobjectName);

		this.content = singleObject ? new ConnectionPanel(this, connection) : this;
		createPicker(content);
		// Shown until the first setSummaries call disposes it.
		hint = new LabelledPanel(content, "Select one or more objects whose fields needs to be shown.");
		// With a fixed object the table is built and filled at once. In picker mode this waits for
		// the user's first selection.
		if (this.singleObject)
			setSummaries(this.summaries);
	}

	private void createTable(Composite parent) {
		DatatableConfig<SobjectField> config = new DatatableConfig<>();
		config.setName(this.getClass().getCanonicalName());
		// Table messages go to the toolbar's status label.
		config.setMessageSink(s -> objectPicker.setStatusMessage(s));
		config.setAutoSize(true);
		config.setResizable(false);
		config.setEditable(false);
		config.setReadOnly(true);
		config.setFilters(FilterPresets.INSTANCE.fieldFilters());

		config.setActionHandler(menu -> addActions(menu));
		config.setItemLabel("Fields");

		// add columns
		if (!singleObject) {
			config.addColumnWithImage("Object Label", ColumnType.text, 150, field -> resolveObjectLabel(field), field -> ImageProvider.imageForField(field));
			config.addColumn("Object Name", ColumnType.text, 150, field -> resolveObjectName(field));
		}
		config.addColumnWithImage("Label", ColumnType.text, 200, field -> field.getLabel(), field -> singleObject ? ImageProvider.imageForField(field) : null);
		config.addColumn("Name", ColumnType.text, 200, field -> field.getName());
		config.addColumn("Type", ColumnType.text, 275, field -> field.getTypeExtended());
		config.addColumn("CRUD", ColumnType.text, 100, field -> field.getCrud());
		config.addColumn("Documentation", ColumnType.text, 100, field -> field.getDocumentation());
		config.addColumn("Description", ColumnType.text, 100, field -> field.getDescription());
		config.addColumn("Required", ColumnType.boolean_, 100, field -> field.isRequired());
		config.addColumn("Length", ColumnType.number, 100, field -> Dtils.nullIfZero(field.getLength()));
		config.addColumn("Precision", ColumnType.number, 100, field -> Dtils.nullIfZero(field.getPrecision()));
		config.addColumn("Scale", ColumnType.number, 100, field -> Dtils.nullIfZero(field.getScale()));
		config.addColumn("Extra Type Info", ColumnType.text, 100, field -> field.getExtraTypeInfo());
		config.addColumn("Custom Field", ColumnType.boolean_, 100, field -> field.isCustom());
		config.addColumn("Inline Help", ColumnType.text, 200, field -> field.getInlineHelpText());
		config.addColumn("Controlling Field", ColumnType.text, 200, field -> field.getControllerName());
		config.addColumn("Calculated", ColumnType.boolean_, 100, field -> field.isCalculated());
		config.addColumn("Calculated Formula", ColumnType.text, 100, field -> field.getCalculatedFormula());
		config.addColumn("Compound Field Name", ColumnType.text, 100, field -> field.getCompoundFieldName());
		config.addColumn("Case Sensitive", ColumnType.boolean_, 100, field -> field.isCaseSensitive());
		config.addColumn("Defaulted on Create", ColumnType.boolean_, 100, field -> field.isDefaultedOnCreate());
		config.addColumn("Default Value", ColumnType.text, 100, field -> field.getDefaultValue());
		config.addColumn("Default Value Formula", ColumnType.text, 100, field -> field.getDefaultValueFormula());
		config.addColumn("Deprecated", ColumnType.boolean_, 100, field -> field.isDeprecatedAndHidden());
		config.addColumn("Encrypted", ColumnType.boolean_, 100, field -> field.isEncrypted());
		config.addColumn("External Id", ColumnType.boolean_, 100, field -> field.isExternalId());
		config.addColumn("Unique", ColumnType.boolean_, 100, field -> field.isUnique());
		config.addColumn("Dependent Picklist", ColumnType.boolean_, 100, field -> field.isDependentPicklist());
		config.addColumn("Controlling Picklist", ColumnType.text, 100, field -> field.getControllerName());
		// Only picklist and multi-select picklist fields show a value count. Every other type
		// gives null, so the cell is empty.
		config.addColumn("Picklist Values Count", ColumnType.text, 75,
				field -> !field.isTypePicklist() && !field.isTypeMultiPicklist() ? null : field.getPicklistValues().size());
		config.addColumn("Name Field", ColumnType.boolean_, 100, field -> field.isNameField());
		config.addColumn("Name Pointing", ColumnType.boolean_, 100, field -> field.isNamePointing());
		config.addColumn("Cascade Delete", ColumnType.boolean_, 100, field -> field.isCascadeDelete());
		config.addColumn("Autonumber", ColumnType.boolean_, 100, field -> field.isAutoNumber());
		config.addColumn("Createable", ColumnType.boolean_, 100, field -> field.isCreateable());
		config.addColumn("Updateable", ColumnType.boolean_, 100, field -> field.isUpdateable());
		config.addColumn("Aggregatable", ColumnType.boolean_, 100, field -> field.isAggregatable());
		config.addColumn("Filterable", ColumnType.boolean_, 100, field -> field.isFilterable());
		config.addColumn("Groupable", ColumnType.boolean_, 100, field -> field.isGroupable());
		config.addColumn("Html Formatted", ColumnType.boolean_, 100, field -> field.isHtmlFormatted());
		config.addColumn("Id Lookup", ColumnType.boolean_, 100, field -> field.isIdLookup());
		config.addColumn("Restricted Picklist", ColumnType.boolean_, 100, field -> field.isRestrictedPicklist());
		config.addColumn("Sortable", ColumnType.boolean_, 100, field -> field.isSortable());

		config.addColumn("Display Location in Decimal", ColumnType.boolean_, 100, field -> field.isDisplayLocationInDecimal());
		config.addColumn("High Scale Number", ColumnType.boolean_, 100, field -> field.isHighScaleNumber());
		config.addColumn("Permissionable", ColumnType.boolean_, 100, field -> field.isPermissionable());
		config.addColumn("Polymorphic Foreign Key", ColumnType.boolean_, 100, field -> field.isPolymorphicForeignKey());
		config.addColumn("Query By Distance", ColumnType.boolean_, 100, field -> field.isQueryByDistance());
		config.addColumn("Relationship Name", ColumnType.text, 100, field -> field.getRelationshipName());
		config.addColumn("Write Requires Master Read", ColumnType.boolean_, 100, field -> field.isWriteRequiresMasterRead());
		config.addColumn("Restricted Delete", ColumnType.boolean_, 100, field -> field.isRestrictedDelete());
		config.addColumn("Search Prefilterable", ColumnType.boolean_, 100, field -> field.isSearchPrefilterable());

		// Checked once when the table is built, so these extra columns depend on the license state
		// at that moment.
		if (LicenseService.instance.isPaidEdition()) {
			config.addColumn("Compact Layoutable", ColumnType.boolean_, 100, field -> field.isCompactLayoutable());
			config.addColumn("Field History Tracked", ColumnType.boolean_, 100, field -> field.isFieldHistoryTracked());
			config.addColumn("Indexed", ColumnType.boolean_, 100, field -> field.isIndexed());
			config.addColumn("List Filterable", ColumnType.boolean_, 100, field -> field.isListFilterable());
			config.addColumn("List Sortable", ColumnType.boolean_, 100, field -> field.isListSortable());
			config.addColumn("List Visible", ColumnType.boolean_, 100, field -> field.isListVisible());
			config.addColumn("Workflow Filterable", ColumnType.boolean_, 100, field -> field.isWorkflowFilterable());
			config.addColumn("Id", ColumnType.text, 150, field -> field.getId());
			config.addColumn("Namespace", ColumnType.text, 100, field -> field.getNamespace());
			config.addColumn("Created By", ColumnType.text, 100, field -> field.getCreatedByName());
			config.addColumn("Created Date", ColumnType.datetime, 150, field -> field.getCreatedDate());
			config.addColumn("Modified By", ColumnType.text, 100, field -> field.getLastModifiedByName());
			config.addColumn("Modified Date", ColumnType.datetime, 100, field -> field.getLastModifiedDate());
		}

		config.addColumn("Base Type", ColumnType.text, 100, field -> field.getTypeDerived());
		fieldTable = new DatatableViewer<>(parent, config);
	}

	private void addActions(MenuBuilder menu) {
		// With nothing selected the context menu gets no items from this panel.
		if (!fieldTable.hasSelection())
			return;

		menu.addItem("Open Fields", () -> ExplorerActions.instance.openFieldObjectEditors(connection, fieldTable.getSelectedItems()));
		MenuBuilder submenu = menu.addSubmenu("Open Salesforce UI");
		submenu.addItem("Field Setup Page", () -> ExplorerActions.instance.openFieldPages(connection, fieldTable.getSelectedItems()));
		// Each selected field is mapped to its object name before the pages are opened.
		submenu.addItem("Object Home Page", () -> ExplorerActions.instance.openFolders(connection, Dtils.map(fieldTable.getSelectedItems(), field -> field.getSobject())));
		submenu.addItem("Object Setup Page", () -> ExplorerActions.instance.openCustomObjectPages(connection, Dtils.map(fieldTable.getSelectedItems(), field -> field.getSobject())));
	}

	private String resolveObjectName(SobjectField field) {
		// Looks up the summary by the field's object name and passes null to Dtils.tryOf as the
		// fallback.
		return Dtils.tryOf(() -> connection.getSobjectSummary(field.getSobject()).getName(), null);
	}

	private String resolveObjectLabel(SobjectField field) {
		return Dtils.tryOf(() -> connection.getSobjectSummary(field.getSobject()).getLabel(), null);
	}

	private void createPicker(Composite parent) {
		objectPicker = new ActionToolBar(parent);
		// The object picker exists only in multi-object mode. Its selection callback is
		// setSummaries, which drives table creation and refresh.
		if (!singleObject)
			objectPicker.addObjectPicker(connection, new ObjectPickerOptions(), () -> summaries, list -> setSummaries(list));
		
		// Reload passes true as the sync flag to fetchObjectDetails, while selection changes pass
		// false.
		objectPicker.addReloadItem(() -> refresh(true));
		objectPicker.addSeparator();
		objectPicker.addDataSearch(e -> applyFilter());
		objectPicker.addSeparator();
		objectPicker.addBlankStatusLabel();
	}

	private void applyFilter() {
		// fieldTable is created only in setSummaries, which the picker or a fixed-object constructor calls.
		if (fieldTable == null) {
			objectPicker.showError("Please select one or more Objects before filtering");
			return;
		}

		// The full field list is loaded again before each filtering, then narrowed by the
		// field-name text and then by the data search text.
		fieldTable.setItems(fields);
		fieldTable.onTextChanged(objectPicker.getFieldsText());
		fieldTable.setFilterText(objectPicker.getDataText());
	}

	/**
	 * On the first call the hint is disposed and the table is created. Later calls only refresh.
	 */
	private void setSummaries(List<SobjectSummary> summaries) {
		this.summaries = summaries;
		if (fieldTable == null) {
			UiUtils.disposeControl(hint);
			createTable(content);
		}
		refresh(false);
	}

	private void refresh(boolean sync) {
		// An empty selection clears the rows at once, with no background job.
		if (summaries.isEmpty()) {
			fields.clear();
			applyFilter();
			return;
		}

		UiUtils.runWithProgress(this, "Refreshing Fields...", monitor -> {
			// Each chosen object's details are fetched by name and their fields concatenated in
			// selection order. For example, two objects with 10 and 5 fields give 15 rows.
			fields = summaries.stream().map(summary -> connection.fetchObjectDetails(summary.getName(), sync, true)).flatMap(details -> details.getFields().stream())
					.collect(Collectors.toList());
			// The table must be updated on the SWT UI thread, so filtering is posted back from the
			// progress job.
			UiUtils.runOnUiThread(() -> applyFilter());
		});
	}

}
