/*
 * Shows one connection's Salesforce roles in a table under a toolbar, either as a flat list or as
 * an expanded tree. The constructor builds the toolbar and the table, then calls refresh, which
 * reloads roles through the connection's users manager in a progress job and hands them to
 * populateTable on the UI thread. The viewAsTree flag comes first from a preference and then from
 * the toolbar checkbox, and it decides both the table configuration and which role collection the
 * table gets. The initializing flag, shared by refresh and the search field, stops a second reload
 * or a search while a load runs.
 */
package com.raldefen.realfire.internal.rolesmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.UserManager;
import com.raldefen.realfire.internal.usersmgmt.model.UserRoleRecord;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Widget for Salesforce roles management.
 *
 */
public class RolesWidget extends ConnectionPanel {
	
	/**
	 * Starts from the stored preference; the toolbar checkbox overwrites it and triggers a table
	 * rebuild.
	 */
	private boolean viewAsTree = Preferences.getBoolean("VIEW_AS_TREE_PREF_KEY");

	private DatatableViewer<UserRoleRecord> table;
	private ProgressPanel loadingIndicator;
	private SalesforceConnection connection;
	private boolean initializing;
	private ActionToolBar toolbar;
	private UserManager rolesService;
	
	public RolesWidget(Composite parent, SalesforceConnection conn) {
		super(parent, conn);

		this.connection = conn;
		this.rolesService = conn.getUsersManager();
		GridLayout dashboardLayout = new GridLayout(1, false);
		dashboardLayout.marginHeight = 5;
		dashboardLayout.marginWidth = 5;
		setLayout(dashboardLayout);
		setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// If not enabled, show message
		if (!LicenseGuard.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "Roles feature is not available in this edition");
			return;
		}

		// The toolbar must exist before createTable, because the table config binds
		// toolbar::setStatusMessage, and a method reference on a null toolbar throws at once.
		createInnerComposite(this);
		createTable();
		
		// The first load passes false for sendScripts; the reload button and the context menu pass
		// true.
		refresh(false);
	}
	
	/**
	 * Builds the table from scratch; it runs at construction and again on each tree/list switch,
	 * so it disposes the previous table to leave only one.
	 */
	private void createTable() {
		// Dispose the prior table if its already created
		UiUtils.disposeControl(table);
		
		DatatableConfig<UserRoleRecord> config = new DatatableConfig<UserRoleRecord>()
				.setResizable(false)
				.setZebraRows(true)
				.setName(getClass().getCanonicalName())
				.setMessageSink(toolbar::setStatusMessage);
		config.setActionHandler(this::fillContextMenu);

		// Tree mode turns off auto sizing and makes the viewer hierarchical with children
		// expanded; list mode keeps the config defaults.
		if (viewAsTree) {
			config.setAutoSize(false); // Disable auto size
			config.setHierarchical(true);
			config.setExpandChildren(true); 
		}

		config.addColumnWithImage("Name", ColumnType.text, 300, UserRoleRecord::getName, u -> UIResources.getImage("userrole.png"));
		config.addColumn("Parent", ColumnType.text, 300, this::getParentRoleName);
		config.addColumn("Assigned Users", ColumnType.number, 100, UserRoleRecord::getAssignedUsers);
		// Counts only direct children; the next column reads the cumulative count from the record.
		config.addColumn("Children", ColumnType.number, 100, e -> e.getChildren().size());
		config.addColumn("Cumulative Children", ColumnType.number, 100, UserRoleRecord::getCumulativeChildrenCount);
		config.addColumn("Description", ColumnType.text, 250, u -> u.getString("RollupDescription"));
		config.addColumn("Case Access", ColumnType.text, 75, u -> u.getString("CaseAccessForAccountOwner"));
		config.addColumn("Contact Access", ColumnType.text, 75, u -> u.getString("ContactAccessForAccountOwner"));
		config.addColumn("Opportunity Access", ColumnType.text, 75, u -> u.getString("OpportunityAccessForAccountOwner"));
		config.addColumn("Portal Role", ColumnType.text, 100, u -> u.getString("PortalRole"));
		config.addColumn("Portal Type", ColumnType.text, 100, u -> u.getString("PortalType"));
		
		config.addColumn("API Name", ColumnType.text, 100, e -> e.getDeveloperName());
		config.addColumn("Role Id", ColumnType.text, 100, e -> e.getId());
		
		table = new DatatableViewer<UserRoleRecord>(this, config);
		table.setLayoutData(UiUtils.createFillGridData());
	}

	/**
	 * Looks the parent up in the roles service; returns null when the parent id is blank or no
	 * loaded role has that id.
	 */
	private String getParentRoleName(UserRoleRecord r) {
		if (!Dtils.isBlank(r.getParentRoleId()) && rolesService.findRoleById(r.getParentRoleId()) != null) {
				return rolesService.findRoleById(r.getParentRoleId()).getName();
		}
		
		return null;
	}

	private void fillContextMenu(MenuBuilder menu) {
		// Ids are collected before the empty check; with nothing selected the menu gets no
		// actions.
		List<UserRoleRecord> selectedUsers = table.getSelectedItems();
		List<String> userIds = selectedUsers.stream().map(SfdcRecord::getId).collect(Collectors.toList());

		if (selectedUsers.isEmpty()) {
			return;
		}

		menu.addAction(UiUtils.createAction("Refresh", () -> refresh(true)));
		menu.addSeparator();
		menu.addAction(UiUtils.createAction("View in Salesforce",
				() -> rolesService.loginAsUsers(userIds)));
		menu.addAction(UiUtils.createAction("Edit in Salesforce",
				() -> rolesService.openUserEditPages(userIds)));
	}

	
	private void createInnerComposite(Composite parent) {
		toolbar = new ActionToolBar(parent);
		
		toolbar.addReloadItem(() -> refresh(true));
		toolbar.addSeparator();
		// Typing filters the table unless a load is running, because populateTable applies the
		// search itself once the new items are set.
		toolbar.addTextField("default", "Search Data", "Search for Role data", t -> { if(!initializing) applySearch(); });
		
		// A switch rebuilds the table in the new mode and refills it from roles the service
		// already holds, with no reload; the null check covers the callback firing before
		// createTable has run.
		toolbar.addCheckboxItem("hierarchicalLayout.png", null , "Show the roles as Tree or List", null, "rolesWidget.viewAsTree", b -> {
			viewAsTree = b;
			if (table != null) {
				createTable();
				relayout();
				populateTable();
			}
		});
		
		toolbar.addSeparator();
		toolbar.addStatusLabel(null);
	}

	private void relayout() {
		this.layout();
	}

	private void refresh(boolean sendScripts) {
		// A reload requested while another is still running is dropped.
		if (initializing) {
			return;
		}

		initializing = true;
		showLoading("Initializing Roles...");
		
		// The load runs through the connection's progress runner, which passes its monitor to
		// reloadRoles; populateTable then queues the UI updates.
		connection.runWithProgress("Initializing Roles...", 
				m -> {
					try {
						rolesService.reloadRoles(sendScripts, m);
						populateTable();
					} catch (Exception e1) {
						// On failure the error is reported and the status text is cleared on the
						// UI thread; the table keeps its previous items.
						UiUtils.handleError(e1);
						UiUtils.runOnUiThread(() -> {
							toolbar.setStatusMessage("");
						});
					} finally {
						// Reset in finally so that a failed load does not block later refreshes or
						// searches.
						initializing = false;
						hideLoading();
					}
				});
	}

	private void populateTable() {
		// Tree mode gets the role tree and expands it; list mode gets the flat role list.
		UiUtils.runOnUiThread(() -> {
			if (viewAsTree) {
				table.setItems(rolesService.getRoleTree());
				table.expandAll();
				table.refreshAll();
			}
			else {
				table.setItems(rolesService.getRoles());
			}
		});

		// Queued after the item update, so the current search text filters the new items, not the
		// old ones.
		UiUtils.runOnUiThread(this::applySearch);
	}
	
	private void applySearch() {
		table.setFilterText(toolbar.getDefaultText());
		// Expanding after filtering keeps matching nested roles visible in tree mode.
		table.expandAll();
	}

	private void hideLoading() {
		UiUtils.disposeControl(loadingIndicator);
		UiUtils.runOnUiThread(() -> layout());
	}

	private void showLoading(String message) {
		// Disposing any previous indicator first keeps at most one progress panel in the widget.
		hideLoading();
		
		toolbar.setStatusMessage(message);
		loadingIndicator = new ProgressPanel(this, message, null);
		layout();
	}
}
