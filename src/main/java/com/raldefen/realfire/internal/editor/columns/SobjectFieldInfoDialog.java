/*
 * Dialog that shows one field of an object across tabs: properties, preview values, and analysis
 * stats always, plus picklist values and formula when the field has them. createDialogArea builds
 * the tabs in order and leaves the formula tab selected if present, else the picklist tab, else
 * properties. Preview values load only when their tab is selected. The stats tab loads stored
 * analysis runs for the object from every profile, keeps the entries for this field, and turns
 * each into a FieldAnalysisStats row tagged with its profile and run. If the licence check fails,
 * the tab shows a message instead of the table.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.PropertyTable;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TextEditorPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.fielddataanalysis.FieldDataAnalysisService;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisContent;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class SobjectFieldInfoDialog extends BaseDialog {

	private SalesforceConnection connection;

	private SobjectDetails sobject;

	private SobjectField field;

	private CTabItem propertiesTab;
	private CTabItem previewTab;
	private CTabFolder tabFolder;
	private CTabItem picklistTab;
	private CTabItem formulaTab;

	private CTabItem statsTab;
	/**
	 * Stays null when the licence check fails, because createStatsTab returns before building the
	 * table.
	 */
	private DatatableViewer<FieldAnalysisStats> statsTable;

	/**
	 * Kept so the tab selection listener can start its load on demand.
	 */
	private FieldPreviewComposite previewValues;

	public SobjectFieldInfoDialog(Shell parentShell, SalesforceConnection connection, SobjectDetails sobject,
			SobjectField field) {
		super(parentShell, "SobjectFieldInfoDialog", true, true);

		this.connection = connection;
		this.sobject = sobject;
		this.field = field;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite panel = new Composite(container, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));

		this.tabFolder = new CTabFolder(panel, SWT.BORDER);
		this.tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(35));
		this.tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		this.tabFolder.setUnselectedCloseVisible(false);
		// Selection changes go to onTabSelected, which drives the lazy preview load.
		this.tabFolder.addSelectionListener(UiUtils.selectionListener(event -> onTabSelected()));
		this.tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(35));

		createPropertiesTab(tabFolder);
		createPreviewTab(tabFolder);

		// Properties is the default; the later setSelection calls override it, and the formula
		// check runs last, so the formula tab wins when both optional tabs exist.
		this.tabFolder.setSelection(propertiesTab);

		// picklistTab is created only here, so it stays null for fields without picklist values.
		if (!field.getPicklistValues().isEmpty()) {
			createPicklistTab(tabFolder);
			this.tabFolder.setSelection(picklistTab);
		}

		if (Dtils.isNotBlank(field.getCalculatedFormula())) {
			createFormulaTab(tabFolder);
			this.tabFolder.setSelection(formulaTab);
		}
		
		// Created last, so it is the rightmost tab and never selected at start; its data still
		// loads now, while the dialog is built.
		createStatsTab(tabFolder);
		
		setTitle("Field - " + field.getUILabel() + " - " + field.getTypeExtended());
		return container;
	}

	private void onTabSelected() {

		// Only the preview tab has deferred content; selecting any other tab does nothing here.
		if (tabFolder.getSelection() == previewTab) {
			previewValues.loadIfNeeded();
		}
	}

	private void createStatsTab(CTabFolder tabFolder) {
		statsTab = new CTabItem(tabFolder, SWT.NONE);
		statsTab.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/field-analysis.png"));
		statsTab.setText("Analysis Stats");

		Composite panel = new Composite(tabFolder, SWT.NONE);
		panel.setLayout(UiUtils.createGridLayout(1, 0, 0));

		// The analysis tab is gated on the query editor licence flag.
		if (!LicenseManager.instance.isQueryEditorEnabled()) {
			TitledPanel fieldAnalysisMessage = new TitledPanel(panel,
					"Field Data Analysis feature is available in Enterprise edition");
			fieldAnalysisMessage.setLayoutData(UiUtils.createFillGridData());

			// The message panel still becomes the tab's control, so the tab shows the notice
			// instead of being empty.
			statsTab.setControl(panel);
			return;
		}

		DatatableConfig<FieldAnalysisStats> table = new DatatableConfig<>();
		// The name is the dialog's canonical class name plus "-stats", unique to this dialog's
		// stats table.
		table.setName(this.getClass().getCanonicalName() + "-stats");
		// The action handler receives a MenuBuilder and is registered only when the table exists.
		table.setActionHandler(this::validateStats);

		table.addColumn("Profile Name", ColumnType.text, 150, stat -> stat.getProfileName());
		table.addColumn("Analyzed At", ColumnType.text, 200, stat -> stat.getAnalyzedAt());
		table.addColumn("Records Processed", ColumnType.number, 125, stat -> stat.getRecordsProcessed());
		table.addColumn("Populated On", ColumnType.number, 100, stat -> stat.getPopulatedCount());
		table.addColumn("Populated On %", ColumnType.percent, 100,
				stat -> UiUtils.percentChange(stat.getPopulatedCount(), stat.getRecordsProcessed()));
		table.addColumn("Min Length", ColumnType.number, 100, stat -> stat.getMinLength());
		table.addColumn("Max Length", ColumnType.number, 100, stat -> stat.getMaxLength());
		table.addColumn("Min Value", ColumnType.number, 100, stat -> stat.getMinValue());
		table.addColumn("Max Value", ColumnType.number, 100, stat -> stat.getMaxValue());
		table.addColumn("Earliest", ColumnType.datetime, 200, stat -> stat.getEarliestValue());
		table.addColumn("Latest", ColumnType.datetime, 200, stat -> stat.getLatestValue());

		table.addColumn("First Created", ColumnType.datetime, 200, stat -> stat.getFirstCreated());
		table.addColumn("Last Modified", ColumnType.datetime, 200, stat -> stat.getLastModifiedAt());

		statsTable = new DatatableViewer<>(panel, table);
		statsTable.setLayoutData(UiUtils.createFillGridData());

		// Stats are read synchronously while the dialog area is built, unlike the lazily loaded
		// preview.
		statsTable.setItems(loadStats());
		
		statsTab.setControl(panel);
	}

	/**
	 * Looks only at the first selected row. It returns without touching the menu builder when
	 * nothing is selected or that row has no values.
	 */
	private void validateStats(MenuBuilder menuBuilder) {

		List<FieldAnalysisStats> items = statsTable.getSelectedItems();
		if (items.isEmpty()) {
			return;
		}

		FieldAnalysisStats item = items.get(0);
		if (item.getValues().isEmpty()) {
			return;
		}
	}

	private List<FieldAnalysisStats> loadStats() {

		FieldDataAnalysisService service = FieldDataAnalysisService.INSTANCE;

		// Content is looked up by the object's API name and supplies the list of analysis
		// profiles.
		FieldDataAnalysisContent content = service.getContent(connection, sobject.getName());

		List<FieldAnalysisStats> stats = new ArrayList();
		// Makes one getRuns call per profile, so rows come out grouped by profile, then by run, in
		// the order the service returns them.
		content.getProfiles().forEach(p-> {

			service.getRuns(connection, p.getId()).forEach(r-> {
				r.getFields().forEach(e -> {

					// Matching ignores case, so "region__c" matches field "Region__c"; runs that
					// did not analyze this field add no rows.
					if(!e.getFieldName().equalsIgnoreCase(field.getName())) {
						// Inside the lambda, return skips to the next field entry, acting like
						// continue.
						return;
					}
					
					// The mapper copies the analysis entry into the subclass; profile and run
					// values are then added, since the entry itself does not hold them.
					FieldAnalysisStats stat = JsonMapper.INSTANCE.transform(e, FieldAnalysisStats.class);
					stat.setProfileName(p.getName());
					stat.setAnalyzedAt(r.getStartedAt());
					stat.setRecordsProcessed(r.getRecordsAnalyzed());
					stats.add(stat);
				});
			});
		});
		
		return stats;
	}

	private void createFormulaTab(CTabFolder tabFolder) {
		this.formulaTab = new CTabItem(tabFolder, SWT.NONE);
		this.formulaTab.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/overview_obj.gif"));
		this.formulaTab.setText("Formula");

		// The formula is shown in an editor with Java highlighting.
		TextEditorPanel editor = new TextEditorPanel(tabFolder, true, false, false, SourceLanguage.java);
		editor.setLanguageText(SourceLanguage.java, field.getCalculatedFormula());

		this.formulaTab.setControl(editor);
	}

	private void createPropertiesTab(CTabFolder tabFolder) {

		this.propertiesTab = new CTabItem(tabFolder, SWT.NONE);
		this.propertiesTab.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/overview_obj.gif"));
		this.propertiesTab.setText("Properties");

		PropertyTable properties = new PropertyTable(tabFolder, connection, buildProperties());

		this.propertiesTab.setControl(properties);
	}

	private void createPreviewTab(CTabFolder tabFolder) {

		this.previewTab = new CTabItem(tabFolder, SWT.NONE);
		this.previewTab.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/overview_obj.gif"));
		this.previewTab.setText("Preview Values");

		// Only builds the composite; its values load later through loadIfNeeded when the tab is
		// selected.
		this.previewValues = new FieldPreviewComposite(tabFolder, connection, sobject.getName(), field.getName());

		this.previewTab.setControl(previewValues);
	}

	private void createPicklistTab(CTabFolder tabFolder) {

		this.picklistTab = new CTabItem(tabFolder, SWT.NONE);
		this.picklistTab.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/overview_obj.gif"));
		this.picklistTab.setText("Picklist Values");

		PicklistValuesPanel panel = new PicklistValuesPanel(tabFolder, connection, sobject.getName(), field.getName());
		panel.setFocus();

		this.picklistTab.setControl(panel);
	}

	private Map<String, Object> buildProperties() {

		// Labels and values alternate in one argument list. Add or remove a property as a label
		// and getter pair together; a lone entry would shift every later pair.
		return Dtils.mapOf("Aggregatable", field.isAggregatable(), "Auto Number", field.isAutoNumber(),
				"Byte Length", field.getByteLength(), "Calculated", field.isCalculated(), "Calculated Formula",
				field.getCalculatedFormula(), "Cascade Delete", field.isCascadeDelete(), "CaseSensitive",
				field.isCaseSensitive(), "Compound Field Name", field.getCompoundFieldName(), "Controller Name",
				field.getControllerName(), "Createable", field.isCreateable(), "Custom", field.isCustom(),
				"Defaulted On Create", field.isDefaultedOnCreate(), "Default Value", field.getDefaultValue(),
				"Default Value Formula", field.getDefaultValueFormula(), "Dependent Picklist",
				field.isDependentPicklist(), "Digits", field.getDigits(), "Display Location In Decimal",
				field.isDisplayLocationInDecimal(), "Encrypted", field.isEncrypted(), "External Id",
				field.isExternalId(), "Extra Type Info", field.getExtraTypeInfo(), "filterable", field.isFilterable(),
				"filteredLookupInfo", field.getFilteredLookupInfo(), "Groupable", field.isGroupable(),
				"HighScaleNumber", field.isHighScaleNumber(), "HtmlFormatted", field.isHtmlFormatted(), "Id Lookup",
				field.isIdLookup(), "Inline Help Text", field.getInlineHelpText(), "Label", field.getLabel(), "Length",
				field.getLength(), "Mask", field.getMask(), "MaskType", field.getMaskType(), "Name", field.getName(),
				"NameField", field.isNameField(), "NamePointing", field.isNamePointing(), "Nillable", field.isNillable(),
				"Permissionable", field.isPermissionable(), "Polymorphic Foreign Key", field.isPolymorphicForeignKey(),
				"Precision", field.getPrecision(), "Query By Distance", field.isQueryByDistance(),
				"Reference Target Field", field.getReferenceTargetField(), "Relationship Name",
				field.getRelationshipName(), "Relationship Order", field.getRelationshipOrder(), "Restricted Delete",
				field.isRestrictedDelete(), "Restricted Picklist", field.isRestrictedPicklist(), "Scale",
				field.getScale(), "Search Prefilterable", field.isSearchPrefilterable(), "SoapType", field.getSoapType(),
				"Sortable", field.isSortable(), "type", field.getType(), "Unique", field.isUnique(), "Updateable",
				field.isUpdateable(), "Write Requires Master Read", field.isWriteRequiresMasterRead());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is Close, bound to OK_ID, so closing goes through the base dialog's OK
		// handling.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed starting size of 600 by 600 pixels.
		return new Point(600, 600);
	}
}
