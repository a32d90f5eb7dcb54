/*
 * Builds a DatagridConfig from the connection, preferences and license state, passes it to
 * ThemeConfiguration, and installs an EditableRule that maps each grid cell to a record and a
 * field of the query state. The rule reads queryState on every call, so it follows record and
 * field changes without rebuilding the provider.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.ThemeConfiguration;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.config.EditableRule;

/**
 * Cell styling of the SOQL results grid: the theme colours of the record states, the null text,
 * and an editable rule that lets a cell be edited only where Salesforce would take the value - a
 * creatable field of a new record, an updateable field of an existing one, never on a deleted
 * record.
 * <p>
 * With a record table model the grid shows records as rows and fields as columns; without one
 * (form mode) it shows fields as rows and records as columns.
 */
public class CellStyleProvider extends ThemeConfiguration {

	private final SoqlQueryState queryState;
	private final boolean recordsAsRows;

	public CellStyleProvider(SoqlDataGrid grid, SalesforceConnection connection, SoqlQueryState queryState,
			RecordGridDataProvider recordTableModel) {
		// The config's editable flag is false for count queries or when LicenseGuard does not
		// allow SOQL editing. The orientation is taken from whether a record table model was
		// given.
		this(new DatagridConfig().setConnection(connection).setNullText(Preferences.getSoqlNullString())
				.setEditable(!queryState.isCountQuery() && LicenseGuard.instance.isSoqlEditingAvailable()), queryState,
				recordTableModel != null);
	}

	/**
	 * Built as a separate constructor so that the config created inline by the public constructor
	 * can be passed to super and then receive the editable rule.
	 */
	private CellStyleProvider(DatagridConfig settings, SoqlQueryState queryState, boolean recordsAsRows) {
		super(settings);
		this.queryState = queryState;
		this.recordsAsRows = recordsAsRows;
		settings.setEditableRule(new EditableRule() {
			@Override
			public boolean isEditable(int columnIndex, int rowIndex) {
				// Swaps indexes by orientation. With records as rows, row 3 column 1 means record
				// 3, field 1. In form mode the same cell means record 1, field 3.
				return isCellEditable(recordsAsRows ? rowIndex : columnIndex, recordsAsRows ? columnIndex : rowIndex);
			}
		});
	}

	private boolean isCellEditable(int recordIndex, int fieldIndex) {
		List<SfdcRecord> records = queryState.getRecords();
		List<String> fields = queryState.getFieldSoqlResponseNames();
		// A query without an sObject, or an index outside the records or fields, gives a read-only
		// cell instead of an exception.
		if (queryState.getSobject() == null || recordIndex < 0 || recordIndex >= records.size() || fieldIndex < 0
				|| fieldIndex >= fields.size()) {
			return false;
		}
		SfdcRecord record = records.get(recordIndex);
		if (record.isDeleted()) {
			return false;
		}
		// Looks the field up by its SOQL response name. A name the sObject returns no field for
		// gives null and a read-only cell.
		SobjectField field = queryState.getSobject().getField(fields.get(fieldIndex));
		if (field == null) {
			return false;
		}
		// A field that is creatable but not updateable is editable only on rows whose record
		// isNew.
		return record.isNew() ? field.isCreateable() : field.isUpdateable();
	}
}
