/*
 * Composite that shows selected users in a panel switcher with Details, Login History and Setup
 * Audit History panels. The constructor queries the User records by id under a progress dialog,
 * loads them into the Details grid and then brings that panel to the front.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.common.widgets.BaseComposite;
import com.raldefen.realfire.internal.common.widgets.PanelSwitcher;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.reports.loginhistory.LoginHistoryPanel;
import com.raldefen.realfire.internal.reports.setupaudithistory.SetupAuditHistoryReport;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class UserDetailsWidget extends BaseComposite {

	private UserRecordSet userSelection;
	private SalesforceConnection connection;

	public UserDetailsWidget(Composite parent, SalesforceConnection connection, UserRecordSet userSelection) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.userSelection = userSelection;

		PanelSwitcher sashform = new PanelSwitcher(this);
		sashform.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		SoqlDataGrid datagrid = new SoqlDataGrid(sashform, null, true);
		datagrid.setShowTableToolbar(true);
		// SoqlDataGrid has no selection filter to hide (was: datagrid.setShowSelectionFilter(false);)
		sashform.addPanel("Details", "det_pane_hide.gif", datagrid);
        sashform.addPanel("Login History", "config_obj.gif", new LoginHistoryPanel(sashform, connection, userSelection, false));
        sashform.addPanel("Setup Audit History", "config_obj.gif", new SetupAuditHistoryReport(sashform, connection, userSelection, false));
        
		// The query is built from the cached User describe and the selected ids, and the same SOQL
		// is later passed to showRecordSet together with its result.
		String soql = ScriptExecutor.buildSelectByIds(connection.getCachedObjectDetails("User"), userSelection.getIds());
		// The query runs while the constructor is still executing, so the widget is finished only
		// after the records arrive.
		SoqlQueryState efQueryState = UiUtils.runWithProgressResult("Getting User Details...", -1, (monitor) -> {
			return connection.querySoql(soql, monitor);
		});

		datagrid.showRecordSet(connection, soql, efQueryState);

		sashform.showPanel("Details");
	}

    /**
     * Empty override of SWT's checkSubclass so the subclass check does not reject this class.
     */
    @Override
    protected void checkSubclass() {}
}
