/*
 * Shows every field of one Salesforce object in a read-only table, with a toolbar for reload, text
 * search, preset filters and a status label. The constructor takes the object's details from the
 * connection cache, builds the toolbar and the table, and subscribes to object-refresh events. The
 * table stays empty until the first execute(). After that, each refresh event for the same
 * connection and object re-reads the cache and reloads the rows on the UI thread. Context-menu
 * actions open detail dialogs, browser pages, or new/delete field dialogs, depending on the
 * selection and the license edition.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SobjectFieldSummaryFilterItem;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.FilterPresets;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.fieldgroup.FieldGroupManager;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * Executable is used as a lazy-load hook: execute() fills the table the first time it runs.
 */
public class SobjectFieldsView extends MarginDisposableComposite implements Executable {
	private SalesforceConnection connection;
	private String sobjectName;
	/**
	 * Replaced from the connection cache on each matching refresh event; the menu, URL builders
	 * and dialogs read whatever copy is current.
	 */
	private SobjectDetails sobjectDetails;

	private DatatableViewer<SobjectField> fieldTable;
	/**
	 * Makes execute() load the fields only once.
	 */
	private boolean initialized;
	/**
	 * Looked up again on every reload; null means no default group, and every field is shown.
	 */
	private FieldGroup fieldGroup;
	private ActionToolBar filterToolbar;
	private Refresher jobRunner = new Refresher();

	public SobjectFieldsView(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent);

		this.connection = connection;
		this.sobjectName = sobjectName;
		this.sobjectDetails = connection.getCachedObjectDetails(sobjectName);

		// The toolbar is built first; its lambdas only touch fieldTable when invoked, after
		// initTable has assigned it.
		initToolbar();
		initTable();

		// Events for every object arrive here; onSobjectChanged drops the ones for other
		// connections or objects.
		subscriptions.subscribe(EventType.Sobject_Refreshed, // 
				e -> onSobjectChanged((SobjectDetails) e.getData()));
	}

	private void initToolbar() {
		filterToolbar = new ActionToolBar(this);
		// The reload button only starts the uncached fetch; the table changes only when
		// onSobjectChanged later calls reloadFields.
		filterToolbar.addReloadItem(this::refreshFields);
		filterToolbar.addSeparator();
		filterToolbar.addDataSearch(s -> fieldTable.setFilterText(s));
		// The filter menu reads the table's current filter to show it and writes the user's choice
		// back.
		filterToolbar.showFilterMenu(FilterPresets.INSTANCE.fieldFilters(), () -> fieldTable.getFilter(), f -> fieldTable.setFilter(f));
		filterToolbar.addSeparator();
		filterToolbar.addBlankStatusLabel();
	}

	private void refreshFields() {
		// Runs through the Refresher under the given label; the fetched details are not used here,
		// and the lambda's argument is ignored.
		jobRunner.run(this, "Refreshing Fields...", m -> connection.getObjectDetailsNoCache(sobjectName, true));
	}

	private void onSobjectChanged(SobjectDetails details) {
		// Skips the event if the view's table is gone, the event's connection differs, or the
		// object name differs ignoring case ("account" still matches "Account").
		if (UiUtils.isDisposedOrNull(fieldTable) || !connection.equals(details.getConnection()) || !sobjectName.equalsIgnoreCase(details.getName()))
			return;

		// Re-reads the cache instead of using the event's details object, then moves the reload
		// onto the UI thread, as SWT requires for widget calls.
		sobjectDetails = connection.getCachedObjectDetails(sobjectName);
		UiUtils.runOnUiThread(this::reloadFields);
	}

	private void initTable() {
		DatatableConfig<SobjectField> config = new DatatableConfig<>();
		// Uses the class's canonical name, so every instance of this view gets the same table
		// name.
		config.setName(getClass().getCanonicalName());
		config.setResizable(false);

		// Table messages go into the blank status label that initToolbar added.
		config.setMessageSink(s -> filterToolbar.setStatusMessage(s));
		config.setActionHandler(this::populateMenu);
		config.setRowsListener(this::onFieldsSelected);
		config.setConnection(connection);
		config.setSelectionHandler(this::populateCopyMenu);

		config.setItemLabel("Fields");
		config.setReadOnly(true);

		config.setFilters(FilterPresets.INSTANCE.fieldFilters());

		// All SFDC fields
		config.addColumnWithImage("Label", ColumnType.text, 200, f -> f.getLabel(), f -> ImageProvider.imageForField(f));
		config.addColumn("Name", ColumnType.text, 200, f -> f.getName());
		// Besides the extended type text, passes the calculated formula as a further value for the
		// column, with null turned into an empty string.
		config.addColumnFull("Type", ColumnType.text, 150, true, f -> f.getTypeExtended(), null,
				f -> Dtils.emptyIfNull(f.getCalculatedFormula()), null);
		config.addColumn("DB Operations", ColumnType.text, 50, f -> f.getCrud());
		config.addColumn("Documentation", ColumnType.text, 200, f -> f.getDocumentation());
		config.addColumn("Description", ColumnType.text, 200, f -> f.getDescription());
		config.addColumn("Required", ColumnType.boolean_, 75, f -> f.isRequired());
		// A zero length shows as a blank cell instead of 0; Precision and Scale below do the same.
		config.addColumn("Length", ColumnType.number, 75, f -> Dtils.nullIfZero(f.getLength()));
		config.addColumn("Precision", ColumnType.number, 100, f -> Dtils.nullIfZero(f.getPrecision()));
		config.addColumn("Scale", ColumnType.number, 75, f -> Dtils.nullIfZero(f.getScale()));
		config.addColumn("Extra Type Info", ColumnType.text, 100, f -> f.getExtraTypeInfo());
		config.addColumn("Custom Field", ColumnType.boolean_, 100, f -> f.isCustom());
		config.addColumn("Inline Help", ColumnType.text, 200, f -> f.getInlineHelpText());
		config.addColumn("Controlling Field", ColumnType.text, 200, f -> f.getControllerName());
		config.addColumn("Calculated", ColumnType.boolean_, 100, f -> f.isCalculated());
		config.addColumn("Calculated Formula", ColumnType.text, 100, f -> f.getCalculatedFormula());
		config.addColumn("Compound Field Name", ColumnType.text, 100, f -> f.getCompoundFieldName());
		config.addColumn("Case Sensitive", ColumnType.boolean_, 100, f -> f.isCaseSensitive());
		config.addColumn("Defaulted on Create", ColumnType.boolean_, 100, f -> f.isDefaultedOnCreate());
		config.addColumn("Default Value", ColumnType.text, 100, f -> f.getDefaultValue());
		config.addColumn("Default Value Formula", ColumnType.text, 100, f -> f.getDefaultValueFormula());
		config.addColumn("Deprecated", ColumnType.boolean_, 100, f -> f.isDeprecatedAndHidden());
		config.addColumn("Encrypted", ColumnType.boolean_, 100, f -> f.isEncrypted());
		config.addColumn("External Id", ColumnType.boolean_, 100, f -> f.isExternalId());
		config.addColumn("Unique", ColumnType.boolean_, 100, f -> f.isUnique());
		config.addColumn("Dependent Picklist", ColumnType.boolean_, 100, f -> f.isDependentPicklist());
		config.addColumn("Controlling Picklist", ColumnType.text, 100, f -> f.getControllerName());
		// Gives a count only for picklist and multi-picklist fields, e.g. 3 for a picklist with
		// three values; every other type gets null and shows blank.
		config.addColumn("Picklist Values Count", ColumnType.text, 75, f -> {
			return (f.isTypePicklist() || f.isTypeMultiPicklist()) ? f.getPicklistValues().size() : null;
		});

		config.addColumn("Name Field", ColumnType.boolean_, 100, f -> f.isNameField());
		config.addColumn("Name Pointing", ColumnType.boolean_, 100, f -> f.isNamePointing());
		config.addColumn("Cascade Delete", ColumnType.boolean_, 100, f -> f.isCascadeDelete());

		config.addColumn("Autonumber", ColumnType.boolean_, 100, f -> f.isAutoNumber());
		config.addColumn("Aggregatable", ColumnType.boolean_, 100, f -> f.isAggregatable());
		config.addColumn("Creatable", ColumnType.boolean_, 100, f -> f.isCreateable());
		config.addColumn("Filterable", ColumnType.boolean_, 100, f -> f.isFilterable());
		config.addColumn("Groupable", ColumnType.boolean_, 100, f -> f.isGroupable());
		config.addColumn("Html Formatted", ColumnType.boolean_, 100, f -> f.isHtmlFormatted());
		config.addColumn("Id Lookup", ColumnType.boolean_, 100, f -> f.isIdLookup());
		config.addColumn("Restricted Picklist", ColumnType.boolean_, 100, f -> f.isRestrictedPicklist());
		config.addColumn("Sortable", ColumnType.boolean_, 100, f -> f.isSortable());
		config.addColumn("Updatable", ColumnType.boolean_, 100, f -> f.isUpdateable());
		config.addColumn("Display Location in Decimal", ColumnType.boolean_, 100, f -> f.isDisplayLocationInDecimal());
		config.addColumn("High Scale Number", ColumnType.boolean_, 100, f -> f.isHighScaleNumber());
		config.addColumn("Permissionable", ColumnType.boolean_, 100, f -> f.isPermissionable());
		config.addColumn("Polymorphic Foreign Key", ColumnType.boolean_, 100, f -> f.isPolymorphicForeignKey());
		config.addColumn("Query By Distance", ColumnType.boolean_, 100, f -> f.isQueryByDistance());

		config.addColumn("Relationship Name", ColumnType.text, 100, f -> f.getRelationshipName());
		config.addColumn("Write Requires Master Read", ColumnType.boolean_, 100, f -> f.isWriteRequiresMasterRead());

		config.addColumn("Restricted Delete", ColumnType.boolean_, 100, f -> f.isRestrictedDelete());
		config.addColumn("Search Prefilterable", ColumnType.boolean_, 100, f -> f.isSearchPrefilterable());

		// Which columns exist is fixed once, at table creation; a license change takes effect only
		// in a newly built view.
		if (LicenseService.instance.isPaidEdition()) {
			config.addColumn("Compact Layoutable", ColumnType.boolean_, 100, f -> f.isCompactLayoutable());
			config.addColumn("Field History Tracked", ColumnType.boolean_, 100, f -> f.isFieldHistoryTracked());
			config.addColumn("Indexed", ColumnType.boolean_, 100, f -> f.isIndexed());

			config.addColumn("List Filterable", ColumnType.boolean_, 100, f -> f.isListFilterable());
			config.addColumn("List Sortable", ColumnType.boolean_, 100, f -> f.isListSortable());
			config.addColumn("List Visible", ColumnType.boolean_, 100, f -> f.isListVisible());
			config.addColumn("Workflow Filterable", ColumnType.boolean_, 100, f -> f.isWorkflowFilterable());
			config.addColumn("Summarized Field", ColumnType.text, 100, f -> f.getSummarizedField());
			config.addColumn("Summary Operation", ColumnType.text, 100, f -> f.getSummaryOperation());
			config.addColumn("Summary Foreign Key", ColumnType.text, 100, f -> f.getSummaryForeignKey());
			config.addColumn("Summary Filter Items", ColumnType.text, 100, f -> {
				List<SobjectFieldSummaryFilterItem> filterItems = f.getSummaryFilterItems();
				// Joins each item's formula text with " and ", e.g. items A and B give "A and B";
				// a null list gives null and an empty list gives an empty string.
				return (filterItems == null ? null : filterItems.stream().map(i -> i.getFormulaFormat()).collect(Collectors.joining(" and ")));
			});

			config.addColumn("Id", ColumnType.text, 150, f -> f.getId());
			config.addColumn("Namespace", ColumnType.text, 100, f -> f.getNamespace());
			config.addColumn("Created By", ColumnType.text, 100, f -> f.getCreatedByName());
			config.addColumn("Created Date", ColumnType.datetime, 150, f -> f.getCreatedDate());
			config.addColumn("Modified By", ColumnType.text, 100, f -> f.getLastModifiedByName());
			config.addColumn("Modified Date", ColumnType.datetime, 100, f -> f.getLastModifiedDate());
		}

		// Additional derived fields
		config.addColumn("Base Type", ColumnType.text, 100, f -> f.getTypeDerived());

		fieldTable = new DatatableViewer<>(this, config);
	}

	protected void onFieldsSelected(List<SobjectField> fields) {
		// Nothing happens for an empty row list.
		if (fields.isEmpty())
			return;

		SobjectField field = fields.get(0);

		// Compares the type's text ignoring case; a reference field opens the objects it points
		// to, not the field's own details.
		if ("Reference".equalsIgnoreCase(field.getType().toString())) {
			// Opens at most the first five targets, e.g. a lookup to seven objects opens five of
			// them.
			ExplorerActions.instance.openObjects(connection, Lists.partition(field.getReferenceTo(), 5).get(0));
			return;
		}

		// Works from the table's current selection, not from the list passed in.
		openFieldDetails();
	}

	private void populateMenu(MenuBuilder menu) {
		if (fieldTable.hasSelection()) {
			menu.addAction(UiUtils.createAction("Open", this::openFieldDetails));
			// && binds tighter than ||, so the submenu shows either when package.xml is allowed
			// and the object is standard, or whenever the object has an Id.
			if (LicenseGuard.instance.isPackageXmlAllowed() && !sobjectDetails.isCustomDefinedObject() || Dtils.isNotBlank(sobjectDetails.getId())) {
				menu.addSubmenu("Open Salesforce UI", null, m -> {
					m.addItem("View Page", () -> openSalesforcePages(false));
					m.addItem("Edit Page", () -> openSalesforcePages(true));
					m.addItem("New Field Page", () -> openNewFieldPage());
				});
			}
		}
		// New Fields needs no selection; Delete also needs one.
		if (LicenseGuard.instance.isEnterpriseEdition()) {
			menu.addAction(UiUtils.createAction("New Fields", this::openNewFieldDialog));
			if (fieldTable.hasSelection())
				menu.addAction(UiUtils.createAction("Delete", this::openDeleteFieldsDialog));
		}
		menu.addSeparator();
		// Uses getObjectDetailsRefreshing, a different call from the toolbar's uncached reload.
		menu.addAction(UiUtils.createAction("Refresh", () -> connection.getObjectDetailsRefreshing(sobjectDetails.getName(), true)));
		menu.addSeparator();
		// View Docs appears only when the selected field has non-blank documentation; the dialog
		// title is "Field Docs - " plus the field name.
		if (fieldTable.hasSelection() && Dtils.isNotBlank(fieldTable.getSelectedItem().getDocumentation()))
			menu.addAction(UiUtils.createAction("View Docs",
					() -> UiUtils.showInfo(new StringBuilder().append("Field Docs - ").append(fieldTable.getSelectedItem().getName()).toString(),
							fieldTable.getSelectedItem().getDocumentation())));
	}

	private void openSalesforcePages(boolean edit) {
		// Chooses a page per selected field. A field with an Id opens "/<id>", or "/<id>/e" for
		// edit. A standard field uses attribute pages keyed by the object name, or by the object
		// Id for a custom-defined object. A custom field without an Id opens nothing.
		for (SobjectField field : fieldTable.getSelectedItems()) {
			if (Dtils.isNotBlank(field.getId())) {
				connection.openUrl(new StringBuilder().append("/").append(field.getId()).append(edit ? "/e" : "").toString());
			} else if (!field.isCustom()) {
				if (!edit) {
					// For a custom-defined object without an Id, view opens nothing for a standard
					// field.
					if (!sobjectDetails.isCustomDefinedObject()) {
						connection.openUrl(new StringBuilder().append("/_ui/common/config/field/StandardFieldAttributes/d?id=").append(field.getName())
								.append("&type=").append(sobjectDetails.getName()).toString());
					} else if (Dtils.isNotBlank(sobjectDetails.getId())) {
						connection.openUrl(new StringBuilder().append("/_ui/common/config/field/StandardFieldAttributes/d?id=").append(field.getName())
								.append("&type=").append(sobjectDetails.getId()).toString());
					}
				} else if (!sobjectDetails.isCustomDefinedObject()) {
					connection.openUrl(new StringBuilder().append("/_ui/common/lookupFilters/FieldAttributesUi/e?FieldOrColumn=").append(field.getName())
							.append("&Table=").append(sobjectDetails.getName()).toString());
				} else {
					connection.openUrl(new StringBuilder().append("/p/setup/custent/CustomEntityNameFieldEdit?id=").append(field.getName()).toString());
				}
			}
		}
	}

	private void populateCopyMenu(MenuBuilder menu) {
		// Passes the object and all selected fields to the connection service's select-query run.
		menu.addAction(UiUtils.createAction("Copy as Soql",
				() -> ConnectionService.instance.runSelectQuery(sobjectDetails, fieldTable.getSelectedItems())));
	}

	private void openNewFieldPage() {
		// The entity parameter is the object Id for custom-defined objects and the object name
		// otherwise.
		if (sobjectDetails.isCustomDefinedObject())
			connection.openUrl(new StringBuilder().append("/p/setup/field/NewCustomFieldStageManager?entity=").append(sobjectDetails.getId()).toString());
		else
			connection
					.openUrl(new StringBuilder().append("/p/setup/field/NewCustomFieldStageManager?entity=").append(sobjectDetails.getName()).toString());
	}

	private void reloadFields() {
		// Sorts the list returned by getFields in place by label, so the rows appear in label
		// order.
		sobjectDetails.getFields().sort(TypeUtils.compare(SobjectField::getLabel));
		fieldGroup = FieldGroupManager.INSTANCE.findDefaultFieldGroup(connection, sobjectName) //
				.orElse(null);
		// A group that covers only part of the fields tints the tree with the filter color to show
		// a subset is displayed; a null background restores the default.
		if (fieldGroup != null && !fieldGroup.isAllFields())
			fieldTable.getTree().setBackground(Preferences.getFilterBackgroundColor());
		else
			fieldTable.getTree().setBackground(null);

		// Passes the group through even when it is null.
		fieldTable.setItems(sobjectDetails.getFields(fieldGroup));
		// Applies the toolbar's search text again, so the search still holds after the rows are
		// replaced.
		fieldTable.setFilterText(filterToolbar.getDataText());
	}

	private void openNewFieldDialog() {
		new NewFieldDialog(UiUtils.getModalShell(), connection, sobjectName, DialogMode.add).open();
	}

	private void openDeleteFieldsDialog() {
		// Keeps only custom fields and drops names ending in "__s"; if every selected field is
		// standard, the list is empty and the error below shows.
		List<SobjectField> toDeleteFields = fieldTable.getSelectedItems().stream().filter(f -> f.isCustom() && !f.getName().endsWith("__s")) // skip sub-fields of compound fields
				.collect(Collectors.toList());
		if (toDeleteFields.isEmpty()) {
			UiUtils.showError("No Fields Selected",
					"Plese select one or more custom fields and try again.\n\nIf you are trying to delete complex field (like Geolocation), make sure you select the base field.");
			return;
		}

		new FieldsDeleteDialog(UiUtils.getModalShell(), connection, sobjectName, toDeleteFields).open();
	}

	private void openFieldDetails() {
		List<SobjectField> fields = fieldTable.getSelectedItems();
		if (fields.isEmpty())
			return;

		SobjectField field = fields.get(0);

		// The free edition gets only the picklist dialog, and only for fields with picklist
		// values; other fields open nothing.
		if (LicenseService.instance.isFreeEdition()) {
			if (!field.getPicklistValues().isEmpty())
				new PicklistValuesDialog(UiUtils.getModalShell(), field).open();
		} else {
			new SobjectFieldInfoDialog(UiUtils.getModalShell(), connection, sobjectDetails, field).open();
		}
	}

	@Override
	public void execute() {
		// Only the first call loads; later refreshes come through onSobjectChanged.
		if (!initialized) {
			initialized = true;
			reloadFields();
		}
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Selects the given field in the table
	 */
	public void selectField(SobjectField field) {
		fieldTable.setSelectedItem(field);
	}

	/**
	 * Focuses the table and selects and reveals the given field; does nothing for null
	 */
	public void focusField(SobjectField field) {
		if (field == null)
			return;

		// Focuses before selecting, then scrolls the selection into view.
		fieldTable.setFocus();
		fieldTable.setSelectedItem(field);
		fieldTable.revealSelection();
	}
}
