/*
 * A one-row editor for the assignment rule of a dataload step. The user chooses None, Default, or
 * a specific rule id, which can be typed or picked from a lookup. The choice is stored as one
 * string property, "assignment_rule": blank means None, "default" in any letter case means
 * Default, and any other value is a rule id. restoreSelection reads the property into the radios
 * and text field, and saveSelection writes it back. validate rejects Selected with a blank id. The
 * lookup queries the connection for assignment rules, filtered by the "sobject" property, and
 * keeps the result for later lookups.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.Properties;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.RecordLookupDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class AssignmentRuleSelector extends MarginDisposableComposite {
	private SalesforceConnection connection;
	private Text ruleIdText;
	private ActionToolBar browseLink;
	/**
	 * This stays null until the first lookup and is then reused, so a later change to the sobject
	 * property does not trigger a new query.
	 */
	private List<SfdcRecord> rules;
	private Properties<?> properties;
	private Button noneButton;
	private Button defaultButton;
	private Button selectedButton;
	
	public AssignmentRuleSelector(Composite parent, SalesforceConnection connection, Properties<?> properties) {
		super(parent);
		this.properties = properties;
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		GridLayout gl_container = (GridLayout) getLayout();
		// Five columns put all the controls on one row: three radios, the id field and the lookup
		// button.
		gl_container.numColumns = 5;
		this.connection = connection;
		
		noneButton = new Button(this, SWT.RADIO);
		noneButton.setText("None");
		defaultButton = new Button(this, SWT.RADIO);
		defaultButton.setText("Default");		
		selectedButton = new Button(this, SWT.RADIO);
		selectedButton.setText("Selected");
		
		ruleIdText = new Text(this, SWT.BORDER);
		ruleIdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		browseLink = new ActionToolBar(this);
		// A confirmed pick fills the id field and switches the radios to Selected.
		browseLink.addLookupItem(() -> browseRules());
		restoreSelection();
	}

	public void restoreSelection() {
		// Without properties, no radio starts selected.
		if(properties == null) return;
		String ruleId = properties.getString("assignment_rule");
		// For example, "DEFAULT" selects Default, but " default " with spaces fails the exact
		// comparison, selects Selected and shows "default" after trimming.
		if(Dtils.isBlank(ruleId)) {
			noneButton.setSelection(true);
		} else if("default".equalsIgnoreCase(ruleId)) {
			defaultButton.setSelection(true);
		} else {
			selectedButton.setSelection(true);
			ruleIdText.setText(ruleId.trim());
		}
	}

	public void saveSelection() {
		// None stores null. Selected stores the text exactly as typed, untrimmed, and so does the
		// case where no radio is selected. Callers run validate first to keep a blank Selected
		// value out.
		String rule = null;
		if(!noneButton.getSelection()) {
			if(defaultButton.getSelection()) rule = "default";
			else rule = ruleIdText.getText();
		}
		properties.setString("assignment_rule", rule);
	}
	
	public boolean validate(Consumer<StatusMessage> messageSink) {
		// Only Selected needs an id; None and Default always pass.
		if(selectedButton.getSelection() && Dtils.isBlank(ruleIdText.getText())) {
			messageSink.accept(StatusMessage.createError("Please select an assignment id or specify None or Default"));
			return false;
		}
		return true;
	}
	
	/**
	 * This empty override stops SWT from rejecting a subclass of Composite.
	 */
	@Override
	protected void checkSubclass() {
	}
	
	private void browseRules() {
		// Only the first lookup runs the query.
		if(rules == null) {
			String sobject = properties.getString("sobject");
			// quotes and backslashes in the object name are escaped for the SOQL string literal
			String query = "select Active, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate, Name, Id, SobjectType  from AssignmentRule "+
				(Dtils.isBlank(sobject) ? "" : "where sobjecttype = '" + sobject.replace("\\", "\\\\").replace("'", "\\'") +"'") +
				" order by Name";
			// The query result is stored in the field from inside the progress callback, so rules
			// is set once this call returns.
			UiUtils.runWithProgress("Loading Assignment Rules...", -1, m -> {
				rules = connection.queryAllSoql(query, m).getRecords();
			});
		}
		DatatableConfig<SfdcRecord> tableConfig = new DatatableConfig<>();
		tableConfig.addColumn("Sobject", ColumnType.text, 100, r -> r.getString("SobjectType"));
		tableConfig.addColumn("Name", ColumnType.text, 100, r -> r.getString("Name"));
		tableConfig.addColumn("Active", ColumnType.boolean_, 100, r -> r.getBoolean("Active"));
		tableConfig.addColumn("Created By", ColumnType.text, 150, r -> r.getString("CreatedBy.Name"));
		tableConfig.addColumn("Created Date", ColumnType.datetime, 200, r -> r.getDatetime("CreatedDate"));
		tableConfig.addColumn("Modified By", ColumnType.text, 150, r -> r.getString("LastModifiedBy.Name"));
		tableConfig.addColumn("Modified Date", ColumnType.datetime, 200, r -> r.getDatetime("LastModifiedDate"));
		tableConfig.setWrapText(true);
		
		RecordLookupDialog dialog = new RecordLookupDialog(UiUtils.getModalShell(), "Select Assignment Rule", "Select an assignment rule and click Ok. You can also double click assignment rule to select it.", tableConfig, rules);
		// Only a zero result, the JFace OK code, goes on; Cancel or closing the dialog keeps the
		// current choice.
		if(!UiUtils.isZero(dialog.open())) return;
		
		// Only the first selected record's Id is used.
		ruleIdText.setText(((SfdcRecord) dialog.getSelectedRecords().get(0)).getId());
		selectedButton.setSelection(true);
	}
}
