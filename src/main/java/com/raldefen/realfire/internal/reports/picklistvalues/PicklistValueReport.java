/*
 * Shows every picklist value of the chosen Salesforce objects in a filterable table. A toolbar
 * lets the user pick objects, reload and search. Picking objects stores them in summaries and
 * starts a load. The load fetches each object's fields, turns every value of each picklist or
 * multi-picklist field into a PicklistValueReportEntry, sorts the shared entries list and hands it
 * to the table on the UI thread through refreshTable, which also reapplies the search text.
 */
package com.raldefen.realfire.internal.reports.picklistvalues;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.reports.picklistvalues.model.PicklistValueReportEntry;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

public class PicklistValueReport extends ConnectionPanel {
	private SalesforceConnection connection9;

	private ActionToolBar picker;

	private DatatableViewer<PicklistValueReportEntry> table;
	private List<SobjectSummary> summaries;
	private List<PicklistValueReportEntry> entries = new ArrayList<>();

	public PicklistValueReport(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent, connection);
		this.connection9 = connection;
		// A blank object name starts with no selection; otherwise the one named object is
		// preselected, but the constructor itself loads no values.
		this.summaries = Dtils.isBlank(sobjectName) ? new ArrayList<>() : Dtils.listOf(connection.getSobjectSummary(sobjectName));

		// The toolbar is built first so it sits above the table, and picker is already set when
		// the table's message sink sends status text to it.
		buildPicker(this);
		createInnerComposite(this);
	}

	private void createInnerComposite(Composite parent) {
		DatatableConfig config = new DatatableConfig();
		config.setResizable(false);
		config.setName(this.getClass().getCanonicalName());
		config.setMessageSink((Consumer<String>) s -> picker.setStatusMessage(s));

		config.addColumn("Object", ColumnType.text, 200, (Function<PicklistValueReportEntry, Object>) e -> e.getObject().getUILabel());
		config.addColumn("Field", ColumnType.text, 200, (Function<PicklistValueReportEntry, Object>) e -> e.getField().getUILabel());
		config.addColumn("Label", ColumnType.text, 100, (Function<PicklistValueReportEntry, Object>) e -> e.getLabel());
		config.addColumn("Value", ColumnType.text, 100, (Function<PicklistValueReportEntry, Object>) e -> e.getValue());

		config.addColumn("Active", ColumnType.boolean_, 75, (Function<PicklistValueReportEntry, Object>) e -> e.isActive());
		config.addColumn("Default", ColumnType.boolean_, 75, (Function<PicklistValueReportEntry, Object>) e -> e.isDefaultValue());
		config.addColumn("Order", ColumnType.number, 75, (Function<PicklistValueReportEntry, Object>) e -> e.getOrder());

		config.addColumn("Multi Picklist", ColumnType.boolean_, 75, (Function<PicklistValueReportEntry, Object>) e -> e.isMultiPicklist());
		config.addColumn("Restricted Picklist", ColumnType.boolean_, 75, (Function<PicklistValueReportEntry, Object>) e -> e.isRestrictedPicklist());

		table = new DatatableViewer<>(parent, config);
	}

	private void buildPicker(Composite parent) {
		picker = new ActionToolBar(parent);
		// The picker reads the current selection through the supplier and hands a new selection to
		// setSummaries, which reloads without forcing.
		picker.addObjectPicker(connection9, new ObjectPickerOptions(), () -> summaries, l -> setSummaries(l));
		picker.addReloadItem(() -> loadPicklistValues(true));
		picker.addSeparator();
		picker.addDataSearch(s -> refreshTable());
		picker.addSeparator();
		picker.addBlankStatusLabel();

	}

	/**
	 * Re-sets the whole entries list and reapplies the search text, so both a finished load and a
	 * search change go through here.
	 */
	private void refreshTable() {
		table.setItems(entries);
		table.setFilterText(picker.getDataText());
	}

	private void setSummaries(List<SobjectSummary> summaries) {
		this.summaries = summaries;
		loadPicklistValues(false);
	}

	/**
	 * force is passed on to getObjectDetailsNoCache: reload passes true, a new selection passes
	 * false. With no objects selected the table is just cleared and no progress task starts.
	 */
	private void loadPicklistValues(boolean force) {
		if (summaries.isEmpty()) {
			entries.clear();
			refreshTable();
			return;
		}

		UiUtils.runWithProgress(this, "Refreshing Picklist Values...", mon -> {
			entries.clear();
			for (SobjectSummary sobject : summaries) {
				List<SobjectField> fields = connection9.getObjectDetailsNoCache(sobject.getName(), force).getFields();
				fields.stream().filter(f -> f.isTypePicklist() || f.isTypeMultiPicklist()).forEach(f -> {
					// Counts per field from -1 so the first value gets order 0; a field with three
					// values yields orders 0, 1 and 2.
					AtomicInteger index = new AtomicInteger(-1);
					for (PicklistValue pv : f.getPicklistValues()) {
						entries.add(createEntry(sobject, f, pv, index.incrementAndGet()));
					}
				});
			}

			// Sorts by object label, field label and value label joined with dashes, e.g.
			// Account-Industry-Banking, so rows group by object, then field.
			Collections.sort(entries, TypeUtils.compare(e -> e.getObject().getUILabel() + "-" + e.getField().getUILabel() + "-" + e.getLabel()));
			UiUtils.runOnUiThread(() -> refreshTable());
		});
	}

	private PicklistValueReportEntry createEntry(SobjectSummary sobject, SobjectField field,PicklistValue pv, int order) {
		PicklistValueReportEntry entry = new PicklistValueReportEntry();
		entry.setObject(sobject);
		entry.setField(field);
		entry.setLabel(pv.getLabel());
		entry.setValue(pv.getValue());
		entry.setActive(pv.isActive());
		entry.setOrder(order);
		entry.setDefaultValue(pv.isDefaultValue());
		entry.setMultiPicklist(field.isTypeMultiPicklist());
		entry.setRestrictedPicklist(field.isRestrictedPicklist());
		return entry;
	}
}
