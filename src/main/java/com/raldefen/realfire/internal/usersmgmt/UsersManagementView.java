/*
 * Shows the users of one Salesforce connection in a data table, either as a flat list or as a
 * hierarchy built by the user service. loadUsers fetches users in a background progress job, then
 * rebuilds and refills the table on the UI thread and recomputes the toolbar's filter groups.
 * Context-menu actions ask for confirmation and call the user service or connection, usually in a
 * progress job that reports per-user errors and ends by refreshing the table. The initializing
 * flag is shared between the loader and the search field so that only one load runs at a time and
 * typing is ignored mid-load. Users_Refreshed events for the same connection config reapply the
 * search text and refresh the rows.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.ColumnTypeMapper;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.FilterOperator;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilterItem;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.compareusers.CompareUsersEditorInput;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class UsersManagementView extends ConnectionPanel {

	private ActionToolBar searchToolbar;
	private DatatableViewer<UserRecord> table;
	
	private ProgressPanel progressView;
	
	private SalesforceConnection connection;
	private UserManager userService;
	
	/**
	 * Set by loadUsers for the whole background load and cleared in its finally block; a second
	 * load is refused and search-field edits are not applied while it is true.
	 */
	private boolean initializing;	
	
	/**
	 * Starts from the stored preference and is flipped by the toolbar checkbox. createTable uses
	 * it to configure a hierarchical table, and reloadTable uses it to choose between hierarchy
	 * and flat rows.
	 */
	private boolean viewAsTree = Preferences.getBoolean("VIEW_AS_TREE_PREF_KEY");

	private UserFilter options = new UserFilter();

	/**
	 * The filter menu's supplier returns this list; updateFilters replaces its contents after each
	 * load.
	 */
	private List<DatatableFilter> filters = new ArrayList<>();
	
	public UsersManagementView(Composite parent, SalesforceConnection connection) {
		super(parent, connection);
		this.connection = connection;
		userService = connection.getUsersManager();
		
		// The subscription is made before the license check, so an unlicensed panel still gets
		// events; onEvent then returns because no table exists.
		eventBus.subscribe(EventType.Users_Refreshed, (e)->{onEvent(e);});

		// Without the license only a message panel is shown, and the toolbar, table and load are
		// never created.
		if (!LicenseGuard.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "User Management feature is not available in this edition");
			return;
		}
		
		// The toolbar must exist before createTable, whose config takes
		// searchToolbar::setStatusMessage; that method reference throws NullPointerException on a
		// null toolbar.
		createInnerComposite(this);
		
		createTable();
		// Passes false as the refresh flag, while the Refresh All actions pass true.
		loadUsers(false);				
	}
		
	@SuppressWarnings("unchecked")
	private void onEvent(Event2 event) {
		SalesforceConnection connection = (SalesforceConnection) event.getData();
		if (connection == null || UiUtils.isDisposedOrNull(table))
			return;
			
		// Events from connections with another config id are ignored.
		if (connection.getConfigId().equals(this.connection.getConfigId())) {
			// Both steps touch SWT widgets, so they go through runOnUiThread.
			UiUtils.runOnUiThread((Runnable) this::applySearchText);
			
			UiUtils.runOnUiThread((Runnable)table::refreshAll);
		}
	}

	/**
	 * Throws away any existing table and builds a new one from scratch; it runs after every load
	 * and whenever the tree/list toggle changes.
	 */
	private void createTable() {
		// Removes the progress panel first so the new table takes its place in the layout.
		clearProgress();
		UiUtils.disposeControl(table);
		
		DatatableConfig<UserRecord> tableConfig = new DatatableConfig<UserRecord>()
			.setResizable(false)
			.setZebraRows(true)
			.setName(getClass().getCanonicalName())
			.setMessageSink(searchToolbar::setStatusMessage)
			.setRowsListener(r->openEditor(r))
			;

		tableConfig.setActionHandler(this::buildContextMenu);
		
		// Tree mode turns off auto-sizing and expands child rows.
		if (viewAsTree) {
			tableConfig.setAutoSize(false);
			tableConfig.setHierarchical(true);
			tableConfig.setExpandChildren(true);
		}

		tableConfig.addColumnWithImage("Name", ColumnType.text, 300, u->u.getName(), u->UIResources.getImage("user.png"));
			tableConfig.addColumn("Active", ColumnType.boolean_, 50, u -> u.getActive());
			tableConfig.addColumn("Title", ColumnType.text, 250, u -> u.getTitle());
			tableConfig.addColumn("Department", ColumnType.text, 100, u -> u.getDepartment());
			tableConfig.addColumn("Division", ColumnType.text, 100, u -> u.getDivision());
			tableConfig.addColumn("Profile", ColumnType.text, 100, u -> u.getProfileName());
			tableConfig.addColumn("Role", ColumnType.text, 100, u -> u.getRoleName());
			tableConfig.addColumn("Usertype", ColumnType.text, 200, u -> u.getUserType());
			tableConfig.addColumn("License", ColumnType.text, 200, u -> u.getLicense());
			tableConfig.addColumn("Manager", ColumnType.text, 200, u -> u.getManagerName());
			// The value is computed per row by the user service rather than read from the record.
			tableConfig.addColumn("Manager Hierarchy", ColumnType.text, 200, u -> userService.getReportingChain(u));
			// Zero counts become null so the cell stays blank; a user with 3 children shows 3, and
			// one with none shows nothing.
			tableConfig.addColumn("Reportees", ColumnType.number, 100, u -> u.getChildren().size() == 0 ? null : u.getChildren().size());
			tableConfig.addColumn("Cumulative Reportees", ColumnType.number, 100, u -> u.getCumulativeReportees() == 0 ? null : u.getCumulativeReportees());
			tableConfig.addColumn("Email", ColumnType.text, 300, u -> u.getEmail());
			tableConfig.addColumn("Username", ColumnType.text, 100, u -> u.getUsername());
			tableConfig.addColumn("Employee Number", ColumnType.text, 100, u -> u.getEmployeeNumber());
			tableConfig.addColumn("Company", ColumnType.text, 100, u -> u.getCompany());
			tableConfig.addColumn("Last Login Date", ColumnType.datetime, 100, u -> u.getLastlogindate());
			tableConfig.addColumn("Profile Id", ColumnType.text, 100, u -> u.getProfileId());
			tableConfig.addColumn("Manager Id", ColumnType.text, 100, u -> u.getManagerId());
			tableConfig.addColumn("Role Id", ColumnType.text, 100, u -> u.getRoleId());
			tableConfig.addColumn("Id", ColumnType.text, 200, u -> u.getId());
			tableConfig.addColumn("Created By", ColumnType.text, 100, u -> u.getCreatedByName());
			tableConfig.addColumn("Created Date", ColumnType.datetime, 100, u -> u.getCreatedDate());
			tableConfig.addColumn("Modified By", ColumnType.text, 100, u -> u.getModifiedByName());
			tableConfig.addColumn("Modified Date", ColumnType.datetime, 100, u -> u.getModifiedDate());
			;

		// extra columns for user fields not already shown above
		for (SobjectField field : userService.getUserFields()) {
			UiUtils.runSafely(()->{
				if (!Dtils.containsIgnoreCase(UserManager.userFieldNames, field.getName())) {
						tableConfig.addColumn(field.getLabel(), ColumnTypeMapper.toColumnType(field), 200,
								u -> u.getString(field.getName()));
				}
			});
		}
		
		table = new DatatableViewer<>(this, tableConfig);
		table.setLayoutData(UiUtils.createFillGridData());
	}
	
	/**
	 * Builds a short menu when nothing is selected. Otherwise it builds the full menu, whose
	 * actions all capture the ids of the selection at the moment the menu is built.
	 */
	private void buildContextMenu(MenuBuilder menu) {
		List<UserRecord> selectedItems = table.getSelectedItems();
		boolean single = selectedItems.size() == 1;
		UserRecord firstUser = Dtils.firstOrNull(selectedItems);
		
		List<String> ids = selectedItems.stream().map(u->u.getId()).collect(Collectors.toList());

		if (selectedItems.isEmpty()) {
			menu.addAction(UiUtils.createAction("Refresh All", ()->loadUsers(true)));

			menu.addSeparator();
			
			menu.addAction(UiUtils.createAction("Import Users", this::importUsers));

			menu.addSeparator();

			menu.addAction(UiUtils.createAction("View User Object", ()->ExplorerActions.instance.openObject(connection, "User")));

			menu.addAction(UiUtils.createAction("View User Home in Salesforce", ()->connection.openUrl("/005?isUserEntityOverride=1")));
			
			return ;			
		}
		
		menu.addAction(UiUtils.createAction("Refresh All", ()->loadUsers(true)));

		menu.addAction(UiUtils.createAction("Refresh", ()->refreshUsers(ids)));

		menu.addSeparator();

		menu.addAction(UiUtils.createAction("Open", ()->openEditor(selectedItems)));

		menu.addAction(UiUtils.createAction("Compare", ()->openCompareEditor(selectedItems)));
		
		menu.addSubmenu("Open Other", null, subMenu->subMenu.addAction(UiUtils.createAction("User Object", ()->ExplorerActions.instance.openObject(connection, "User"))));

		menu.addSubmenu("Open Salesforce UI", null, subMenu-> {
			subMenu.addAction(UiUtils.createAction("View Page", ()->userService.loginAsUsers(ids)));

			subMenu.addAction(UiUtils.createAction("Edit Page", ()->userService.openUserEditPages(ids)));

			subMenu.addAction(UiUtils.createAction("Users List Page", ()->connection.openUrl("/005?isUserEntityOverride=1")));
		});
		
		menu.addSeparator();

		// Login is offered only for exactly one user, and that user's active state picks Activate
		// or Inactivate. A multi-selection may mix states, so it offers both.
		if (single) {				
			menu.addAction(UiUtils.createAction("Login", ()->loginAs(selectedItems.get(0).getId())));		
			
			if (firstUser.getActive())
				menu.addAction(UiUtils.createAction("Inactivate", ()->setUsersActive(false, ids)));
			else
				menu.addAction(UiUtils.createAction("Activate", ()->setUsersActive(true, ids)));
		}
		else {
			menu.addAction(UiUtils.createAction("Activate", ()->setUsersActive(true, ids)));			
		
			menu.addAction(UiUtils.createAction("Inactivate", ()->setUsersActive(false, ids)));			
		}

		menu.addAction(UiUtils.createAction("Reset Password", ()->resetPasswords(ids)));

		menu.addSeparator();
		
		// Passes false, so the confirmation and progress texts read "Unmask".
		menu.addAction(UiUtils.createAction("Cleanup Sandbox Emails", ()->maskEmails(false, ids)));
		
		menu.addSeparator();

		menu.addAction(UiUtils.createAction("Import Users", this::importUsers));
		
		menu.addSeparator();
	}

	private void openCompareEditor(List<UserRecord> records) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new CompareUsersEditorInput(connection, records));
	}
	
	private void importUsers() {
		new UsersImportDialog(UiUtils.getModalShell(), connection).open();
	}

	/**
	 * Also used by the table's rows listener, so opening rows from the table and the Open action
	 * go to the same editor.
	 */
	private void openEditor(List<UserRecord> records) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new UserDetailsEditorInput(connection, new UserRecordSet(records)));
	}

	/**
	 * Builds a relative URL from the session's org id and the user id. Only the return-path suffix
	 * goes through Dtils.urlEncode, so its ? and & stay inside retURL rather than becoming
	 * parameters of the outer URL.
	 */
	private void loginAs(String userId) {
		connection.openUrl(new StringBuilder()
				.append("/servlet/servlet.su?")
				.append("oid=").append(connection.getSession().getOrgId())
				.append("&suorgadminid=").append(userId)
				.append("&retURL=/").append(userId).append(Dtils.urlEncode("?noredirect=1&isUserEntityOverride=1"))
				.append("&targetURL=/home/home.jsp")
				.toString());
	}

	private void refreshUsers(List<String> ids) {
		// An empty selection does nothing.
		if (ids.isEmpty()) {
			return;
		}

		userService.refreshUsers(ids);
	}

	/**
	 * Builds up to four groups, License, Profile, Dept and Division, from the rows returned by
	 * table.getSelectedRows(). Each group has one child per distinct non-blank value, and each
	 * child matches its column with equals. Licenses "B", "A", "B", "" give children A and B. A
	 * group with no values is left out.
	 */
	private void updateFilters() {
		List<DatatableFilter> filters = new ArrayList<>();
		
		List<UserRecord> rows = table.getSelectedRows();
		List<String> licenses = new ArrayList<>();
		List<String> departments = new ArrayList<>();
		List<String> divisions = new ArrayList<>();
		List<String> profiles = new ArrayList<>();
		
		for (UserRecord user : rows) {
			licenses.add(user.getLicense());
			divisions.add(user.getDivision());
			departments.add(user.getDepartment());
			profiles.add(user.getProfileName());
		}

		List<String> licensesSorted = sortedDistinct(licenses);
		if (!licensesSorted.isEmpty()) {
			DatatableFilter f11 = new DatatableFilter().setName("License");
			filters.add(f11);
			
			for (String license : licensesSorted) {
				DatatableFilter f12 = new DatatableFilter().setName(license);
				f12.setItems(Dtils.listOf(new DatatableFilterItem("License", FilterOperator.equals, license)));
				f11.add(f12);
			}
		}
		
		List<String> profilesSorted = sortedDistinct(profiles);
		if (!profilesSorted.isEmpty()) {
			DatatableFilter f11 = new DatatableFilter().setName("Profile");
			filters.add(f11);
			
			for (String profile : profilesSorted) {
				DatatableFilter f12 = new DatatableFilter().setName(profile);
				f12.setItems(Dtils.listOf(new DatatableFilterItem("Profile", FilterOperator.equals, profile)));
				f11.add(f12);
			}
		}
		
		List<String> departmentsSorted = sortedDistinct(departments);
		if (!departmentsSorted.isEmpty()) {
			// The group is labelled "Dept", but its items still match the "Department" column.
			DatatableFilter f11 = new DatatableFilter().setName("Dept");
			filters.add(f11);
			
			for (String department : departmentsSorted) {
				DatatableFilter f12 = new DatatableFilter().setName(department);
				f12.setItems(Dtils.listOf(new DatatableFilterItem("Department", FilterOperator.equals, department)));
				f11.add(f12);
			}
		}
		
		List<String> divisionsSorted = sortedDistinct(divisions);
		if (!divisionsSorted.isEmpty()) {
			DatatableFilter f11 = new DatatableFilter().setName("Division");
			filters.add(f11);
			
			for (String division : divisionsSorted) {
				DatatableFilter f12 = new DatatableFilter().setName(division);
				f12.setItems(Dtils.listOf(new DatatableFilterItem("Division", FilterOperator.equals, division)));
				f11.add(f12);
			}
		}
		
		// Only after all groups are built is the field's content replaced.
		this.filters.clear();
		this.filters.addAll(filters);
	}

	/**
	 * Drops values that Dtils.isNotBlank rejects, removes duplicates and sorts by String natural
	 * order, which is case-sensitive: "b", "A", "a" becomes "A", "a", "b".
	 */
	private List<String> sortedDistinct(List<String> licenses) {
		return licenses.stream().filter(v->Dtils.isNotBlank(v)).distinct().sorted().collect(Collectors.toList());
	}
	
	/**
	 * flag chooses the wording and what userService.maskEmails is asked to do. Nothing runs unless
	 * the user confirms.
	 */
	private void maskEmails(boolean flag, List<String> ids) {
		String action1 = flag ? "Mask" : "Unmask";
		String action2 = flag ? "Masking" : "Unmasking";
		
		if (!UiUtils.askQuestion(action1 + " Users", "Are you sure you want to " + action1 + " " + ids.size() + " User's Email?")) {
			return ;
		}
		
		connection.runWithProgress(action2 + " " + ids.size() + " Users...", (IProgressMonitor monitor) -> {
			try {
				List<SfdcRecord> list = userService.maskEmails(flag, ids, monitor);
				// Each errored result is looked up by id so the error dialog can list "First Last
				// (username): errors" lines; one success message is shown only when no result
				// errored.
				List<SfdcRecord> errorList = list.stream().filter(r->r.isErrored()).collect(Collectors.toList());

				if (!errorList.isEmpty()) {
					String str = errorList.stream().map(r->{
						return fullName(userService.getUserById(r.getId(), monitor)) + ": " + r.getErrors();
					}).collect(Collectors.joining("\n"));
					
					UiUtils.showError("Error Saving Records","Processing failed for following users.\n\n" + str);
				}
				else {
					UiUtils.showStatusMessage(ids.size() + " Users updated successfully");
				}

			}
			catch (Exception e) {
				UiUtils.handleError(e);
			}

			// Lies outside the try, so the table is refreshed even after an exception.
			UiUtils.runOnUiThread(()->{
				table.refreshAll();
			});
		});
	}
	
	/**
	 * Keeps only the ids whose records are active, looked up without progress reporting; if none
	 * are left, it shows an error and stops before asking for confirmation.
	 */
	private void resetPasswords(List<String> userIds) {
		List<String> filtered = userIds.stream().filter(u->userService.getUserById(u, new NullProgressMonitor()).getActive()).collect(Collectors.toList());
		if (filtered.isEmpty()) {
			UiUtils.showError("No Active Users", "There are no active users in the selected list. Password can be reset only for active users.");
			return ;			
		}
		
		if (UiUtils.askQuestion("Reset Password", "Are you sure you want to reset password of " + filtered.size() + " Users?")) {
			String message = "Resetting passwords of " + filtered.size() + " Users...";
			
			connection.runWithProgress(message, (IProgressMonitor monitor) -> {
				monitor.beginTask(message, filtered.size());
				
				List<String> errors = new ArrayList<>();
				
				// Each user is reset separately, and a failure only adds a line to errors, so the
				// remaining users are still processed.
				filtered.forEach(userId->{
					// The return leaves only this lambda call, so after cancel each remaining id
					// is checked and skipped in turn.
					if (monitor.isCanceled())
						return ;

					// Progress is counted before the call, so a failed reset still advances the
					// monitor by one.
					monitor.worked(1);
					
					try {
						connection.resetPassword(userId, true);
					}
					catch (Exception e) {
						errors.add(UiUtils.getLabel(userService.getUserById(userId, monitor)) + ": " + e.getMessage());
					}
				});
				
				if (!errors.isEmpty()) {
					UiUtils.showError("Error Saving Records","Processing failed for following users.\n\n" + Dtils.join(errors, "\n"));						
				}
				else {
					UiUtils.showStatusMessage(filtered.size() + " User's password reset successfully");
				}
			});
		}
	}

	/**
	 * Asks for confirmation, then sets the active state of all ids in one service call inside a
	 * progress job.
	 */
	private void setUsersActive(boolean flag, List<String> ids) {
		String action1 = flag ? "Activate" : "Inactivate";
		
		if (!UiUtils.askQuestion(action1 + " Users", "Are you sure you want to " + action1 + " " + ids.size() + " Users?")) {
			return ;
		}
		
		String message = flag 
				? "Activating " + ids.size() + " Users..." 
				: "Inactivating " + ids.size() + " Users...";
		
		connection.runWithProgress(message, (IProgressMonitor monitor) -> {
			try {
				List<SfdcRecord> list = userService.setUsersActive(flag, ids, monitor);
				List<SfdcRecord> errorList = new ArrayList<>();
				list.stream().forEach(res->{
					if (res.isErrored()) {
						errorList.add(res);
					}
					else {
						// Successful results also update the local record's isactive field, so the
						// refreshAll below shows the new state without reloading users.
						userService.getUserById(res.getId(), monitor).updateField("isactive", flag);
					}
				});

				if (!errorList.isEmpty()) {
					String str = errorList.stream().map(r->{
						return fullName(userService.getUserById(r.getId(), monitor)) + ": " + r.getErrors();
					}).collect(Collectors.joining("\n"));
					
					UiUtils.showError("Error Saving Records","Processing failed for following users.\n\n" + str);
				}
				else {
					UiUtils.showStatusMessage(ids.size() + " Users updated successfully");
				}

			}
			catch (Exception e) {
				UiUtils.handleError(e);
			}

			UiUtils.runOnUiThread(()->{
				table.refreshAll();
			});
		});
	}

	/**
	 * Gives "First Last (username)" from the record's firstname, lastname and username values.
	 */
	private String fullName(UserRecord user) {
		return new StringBuilder().append(user.getString("firstname")).append(" ").append(user.getString("lastname")).append(" (").append(user.getString("username")).append(")").toString();
	}

	private void createInnerComposite(Composite composite) {
		searchToolbar = new ActionToolBar(composite);
		
		searchToolbar.addRefreshItem(this::buildRefreshMenu);

		// Typing filters the table at once unless a load is in progress.
		searchToolbar.addSeparator().addTextField("default", "Search", "Search for User", text->{
			if (!initializing)
				applySearchText();
		});
		
		// The menu gets the current filter groups, reads the table's active filter and applies the
		// chosen one.
		searchToolbar.showFilterMenu(()->filters, ()->table.getFilter(), filter->table.setFilter(filter));

		searchToolbar.addCheckboxItem("hierarchicalLayout.png", 
			null,
			"Show the roles as Tree or List", 
			null,
			"usersWidget.viewAsTree", 
			checked->{
				viewAsTree = checked;
				// table is null until the first load finishes; after that a toggle rebuilds the
				// table and refills it without a new fetch.
				if (table != null) {
					createTable();
					relayout();
					reloadTable();
				}
			});

		searchToolbar.addSeparator();

		searchToolbar.addMenuItem("Options", "thread_view.gif", menu -> menu
			.addItemWithImage("Manage Preview Fields", null, () -> refreshAllIfPermitted()))
			;

		searchToolbar.addSeparator();

		searchToolbar.addStatusLabel(null);
	}
	
    /**
     * Reloads all users only when manageRecordPreviewFields returns true.
     */
    private void refreshAllIfPermitted(){
        if( ExplorerActions.instance.manageRecordPreviewFields() ){
        	loadUsers(true);
        }
    }    

	/**
	 * Fetches users with refresh false, sets them as a hierarchy or a flat list on the UI thread,
	 * and then reapplies the search text so the new rows are filtered.
	 */
	private void reloadTable() {
		List<UserRecord> users = userService.getUsers(false, new NullProgressMonitor());		
		UiUtils.runOnUiThread(()-> {
			if (viewAsTree)
				table.setItems(userService.buildHierarchy(users, new NullProgressMonitor()));
			else
				table.setItems(users);
		});
		UiUtils.runOnUiThread(()-> applySearchText());
	}

	private void relayout() {
		layout();
	}

	private void buildRefreshMenu(MenuBuilder menu) {
		menu.addAction(UiUtils.createAction("All Users", ()->loadUsers(true)));
		menu.addAction(UiUtils.createAction("Selected Users", ()->refreshUsers(table.getSelectedItems().stream().map(u->u.getId()).collect(Collectors.toList()))));
	}
	
	
	/**
	 * Returns at once if a load is already running. Otherwise it removes the table and shows
	 * progress on the calling thread, then does the fetch in a progress job.
	 */
	private void loadUsers(boolean refresh) {
		if (initializing)
			return ;
		
		initializing = true;
		
		UiUtils.disposeControl(table);
		relayout();
		showProgress("Initializing Users...");
		
		connection.runWithProgress("Initializing Users...", (IProgressMonitor monitor) -> {
			try {
				// The returned list is not used here; reloadTable fetches it again with refresh
				// false.
				userService.getUsers(refresh, monitor);
				
				UiUtils.runOnUiThread(()->{
					createTable();
					relayout();
					
					reloadTable();
				});

				// Runs on the job's thread right after the UI rebuild is handed to runOnUiThread.
				updateFilters();
			}
			catch (Exception e) {
				UiUtils.handleError(e);
				
				// Clears the "Initializing Users..." status that showProgress set.
				UiUtils.runOnUiThread(()->{
					searchToolbar.setStatusMessage("");
				});
			}
			finally {
				// Runs whether the load succeeds or fails, so a failed load does not block later
				// ones.
				initializing = false;
				clearProgress();
			}
		});
	}

	private void applySearchText() {
		// Reads the toolbar field registered under "default" in createInnerComposite.
		table.setFilterText(searchToolbar.getDefaultText());
	}

	/**
	 * SWT's Composite.checkSubclass rejects subclasses by default; the empty override allows this
	 * one.
	 */
	@Override
	protected void checkSubclass() {}

	/**
	 * Disposes the progress panel, and the layout is run on the UI thread so the freed space is
	 * reused.
	 */
	private void clearProgress() {
		UiUtils.disposeControl(progressView);
		UiUtils.runOnUiThread(this::layout);
	}
	
	private void showProgress(String message) {
		// Any earlier panel is removed first, so at most one progress panel exists; the message
		// also goes to the toolbar status label.
		clearProgress();
		
		searchToolbar.setStatusMessage(message);

		progressView = new ProgressPanel(this, message, null);
		layout();
	}
}
