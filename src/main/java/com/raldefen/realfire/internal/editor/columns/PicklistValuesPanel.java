/*
 * Shows one field's picklist values, built at once in the constructor from the connection's cached
 * object details. The values are sorted by API value once and kept in picklistValues. applyFilter
 * shows all of them or only those valid for controllingValue. For a dependent field, meaning one
 * with a non-blank controller name, the toolbar adds a combo of every controlling value found;
 * picking one sets controllingValue and filters again. Search text filtering is left to the table.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.PairCombo;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class PicklistValuesPanel extends MarginDisposableComposite {

	private SalesforceConnection connection;
	private String objectName;
	private String fieldName;
	private ActionToolBar toolbar;
	private DatatableViewer<PicklistValue> table;
	private SobjectField field;
	private List<PicklistValue> picklistValues;
	private String controllingValue;

	public PicklistValuesPanel(Composite parent, SalesforceConnection connection, String objectName, String fieldName) {
		super(parent);
		this.connection = connection;
		this.objectName = objectName;
		this.fieldName = fieldName;
		// Cached details are read and nothing is fetched, and the panel has no refresh path, so it
		// shows the state as of construction.
		this.field = connection.getCachedObjectDetails(objectName).getField(fieldName);
		// A sorted copy is kept: values "b", "a", "c" give a, b, c, and the field's own list is
		// not reordered.
		this.picklistValues = field.getPicklistValues().stream()
				.sorted(TypeUtils.compare(i -> i.getValue()))
				.collect(Collectors.toList());
		
		// The toolbar must come first, because createTable binds toolbar::setStatusMessage. The
		// search callback reads table only when it fires.
		createToolbar();
		createTable();
		
		// controllingValue is still null here, so the first fill shows every value.
		applyFilter();
	}

	private void applyFilter() {
		// A blank selection or "all" in any case shows everything. "all" is the key of the combo's
		// first, placeholder option.
		if(Dtils.isBlank(controllingValue) ||"all".equalsIgnoreCase(controllingValue)) {
			table.setItems(picklistValues);
		} else {
			// Only values whose controlled list contains exactly the selected string are kept. For
			// example, selecting "CA" leaves the values valid for CA.
			table.setItems(picklistValues.stream()
					.filter(i -> i.getControlledValues().contains(controllingValue))
					.collect(Collectors.toList()));
		}
	}

	private void createTable() {
		DatatableConfig<PicklistValue> config = new DatatableConfig<PicklistValue>();
		config.setName(getClass().getSimpleName());
		config.setMessageSink(toolbar::setStatusMessage);
		config.setResizable(false);
		config.setItemLabel("Picklist Values");
		
		config.addColumn("Label", ColumnType.text, 200, PicklistValue::getLabel);
		config.addColumn("Value", ColumnType.text, 200, PicklistValue::getValue);
		config.addColumn("Default", ColumnType.boolean_, 100, PicklistValue::isDefaultValue);
		config.addColumn("Active", ColumnType.boolean_, 100, PicklistValue::isActive);
		config.addColumn("Valid For", ColumnType.text, 100, i -> Dtils.toSpacedCsv(i.getControlledValues()));
		config.addColumn("Order", ColumnType.number, 100, PicklistValue::getOrder);
		
		table = new DatatableViewer<>(this,config);
	}

	private void createToolbar() {
		toolbar = new ActionToolBar(this);
		toolbar.addDataSearch(text -> table.setFilterText(text));
		
		// If controlling field options
		if(Dtils.isNotBlank(field.getControllerName())) {
			// The combo starts on the "all" key, which matches the unfiltered table from the
			// constructor.
			PairCombo controllingCombo = new PairCombo(toolbar, getControllingValueOptions(), "all");
			controllingCombo.setText("all");
			controllingCombo.setChangeListener(value -> {
				this.controllingValue = value;
				applyFilter();
			});
			toolbar.addControl(controllingCombo, 200);
		}
		
		toolbar.addBlankStatusLabel();

	}

	private List<Pair<String, String>> getControllingValueOptions() {
		List<Pair<String, String>> options = new ArrayList<>();
		options.add(new Pair<>("all", "Select Controlling Value"));
		// The set removes duplicates shared by several entries, and the rest are sorted in natural
		// order and used as both key and label. Controlled values {US, CA, US} give the options
		// all, CA, US.
		Set<String> controlledValues = new HashSet<>();
		field.getPicklistValues().forEach(pv -> controlledValues.addAll(pv.getControlledValues()));
		options.addAll(controlledValues.stream().sorted()
				.map(i -> new Pair<>(i,i))
				.collect(Collectors.toList()));
		return options;
	}

}
