/*
 * Builds its toolbar lazily on the first execute and shows a hint. On Refresh it fetches a
 * CompareUsersModel in the background for the users and security objects given earlier through
 * setUsers and setSecuritySobjects. A finished fetch clears the hint area and puts a TablePanel
 * there, and its row, column and body providers all read that one model. A failure shows the error
 * message, or the hint again. View mode, entity search text and highlighting are kept in fields,
 * so they can be set before any data exists and are pushed into each new model; while grid is null
 * the setters only store the value.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.objects.AccessIconPainterFactory;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.ErrorDetails;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CompareUsersPanel extends MarginDisposableComposite implements Executable
{
	/**
	 * Container that holds the hint editor, an error panel or the result grid; its children are
	 * disposed and replaced on each fetch result.
	 */
	private Composite hintPanel;

	private CompareUsersDataProvider rowProvider;
	private UserColumnProvider columnProvider;
	private UserBodyDataProvider bodyProvider;
	private CompareUsersModel userDetails;
	/**
	 * Null until details have been fetched and again whenever the hint area is cleared; the
	 * filter, search and highlight setters treat null as "no model yet".
	 */
	private TablePanel grid;
	private ActionToolBar toolbar;
	
	/**
	 * Starts empty, so fetchDetails refuses to run until setUsers supplies at least one user.
	 */
	private List<UserRecord> users = new ArrayList<>();
	private CompareUsersHandler userFilter = new CompareUsersHandler();
	/**
	 * Starts at all and is copied into each newly fetched model in showDetails.
	 */
	private CompareMode viewFilter = CompareMode.all;
	private Refresher progress = new Refresher();
	/**
	 * Stays null until the entity search field first reports a value; showDetails passes it to the
	 * model as is.
	 */
	private String filterText;
	private boolean highlightDifferences = true;
	private boolean initialized;
	/**
	 * Decides which extra view modes the menu offers, whether access-source lookup is offered and
	 * whether object access icons are painted.
	 */
	private AccessCategory mode;
	private List<SecuritySobject> securityObjects;

	
	public CompareUsersPanel(Composite parent,AccessCategory mode) {
		super(parent, SWT.NONE);
		this.mode = mode;
		setLayout(UiUtils.createGridLayout(1, 3, 5));
	}
	
	@Override
	public void execute() {
		// Later calls do nothing, so repeated executions keep the existing toolbar and results.
		if(!initialized) {
			buildUi();
			initialized=true;
		}
	}

	private void buildUi() {
		// The toolbar is created before the hint container, so the one-column grid layout places
		// it above the results.
		buildToolbar();
		hintPanel = new DisposableComposite(this);
		showHint();
		layout();
	}

	private void showHint() {
		new SourceEditor(hintPanel, true, true, false).setText("Click Refresh to fetch details for selected users and show the comparision");
	}

	private void buildToolbar() {
		toolbar = new ActionToolBar(this);
		toolbar.addReloadItem(this::fetchDetails);
		toolbar.addSeparator();
		toolbar.addTextField("entities","Search "+mode.getDisplayName(),"Search for User object fields",s->setFilterText(s));
		toolbar.addTextField("users","Search Users","Search users by name, username or email",this::searchUsers);
		toolbar.addSeparator();
		// The check marks are taken from viewFilter and highlightDifferences at the time this
		// builder runs.
		toolbar.addMenuItem("View", null, menuBuilder -> {
			menuBuilder.addCheckItem("All", viewFilter == CompareMode.all, checked-> setViewFilter(CompareMode.all));
			menuBuilder.addCheckItem("Differences", viewFilter == CompareMode.difference, checked-> setViewFilter(CompareMode.difference));
			menuBuilder.addCheckItem("Same", viewFilter == CompareMode.same, checked-> setViewFilter(CompareMode.same));
			// Assignable categories are tested first and win over the others; fields, Tabs and
			// objects each add their own modes, and any other category gets only All, Differences
			// and Same. Edit in both fields and objects maps to CompareMode.edit.
			if(mode.isAssignable()) {
				menuBuilder.addCheckItem("Assigned", viewFilter == CompareMode.assigned, checked-> setViewFilter(CompareMode.assigned));
				menuBuilder.addCheckItem("Unassigned", viewFilter == CompareMode.unassigned, checked-> setViewFilter(CompareMode.unassigned));
			}
			else if(mode == AccessCategory.fields) {
				menuBuilder.addCheckItem("Read", viewFilter == CompareMode.read, checked-> setViewFilter(CompareMode.read));
				menuBuilder.addCheckItem("Edit", viewFilter == CompareMode.edit, checked-> setViewFilter(CompareMode.edit));
			}
			else if(mode == AccessCategory.Tabs) {
				menuBuilder.addCheckItem("Default On", viewFilter == CompareMode.defaulton, checked-> setViewFilter(CompareMode.defaulton));
				menuBuilder.addCheckItem("Default Off", viewFilter == CompareMode.defaultoff, checked-> setViewFilter(CompareMode.defaultoff));
				menuBuilder.addCheckItem("Hidden", viewFilter == CompareMode.hidden, checked-> setViewFilter(CompareMode.hidden));
			}
			else if(mode == AccessCategory.objects) {
				menuBuilder.addCheckItem("With No Access", viewFilter == CompareMode.noaccess,checked-> setViewFilter(CompareMode.noaccess));
				menuBuilder.addCheckItem("With Any Access", viewFilter == CompareMode.anyaccess,checked-> setViewFilter(CompareMode.anyaccess));
				menuBuilder.addCheckItem("With Create Access", viewFilter == CompareMode.create,checked-> setViewFilter(CompareMode.create));
				menuBuilder.addCheckItem("With Edit Access", viewFilter == CompareMode.edit,checked-> setViewFilter(CompareMode.edit));
				menuBuilder.addCheckItem("With Delete Access", viewFilter == CompareMode.delete,checked-> setViewFilter(CompareMode.delete));
				menuBuilder.addCheckItem("With View All Access", viewFilter == CompareMode.viewall,checked-> setViewFilter(CompareMode.viewall));
				menuBuilder.addCheckItem("With Modify All Access", viewFilter == CompareMode.modifyall,checked-> setViewFilter(CompareMode.modifyall));
			}
			menuBuilder.addSeparator();
			menuBuilder.addCheckItem("Higilight Differences", highlightDifferences, checked-> setHighlight(checked));
		});
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}

	private void setHighlight(boolean highlight) {
		this.highlightDifferences = highlight;
		// nothing to redraw until details have been fetched
		if(grid == null) {
			return;
		}
		// The body provider holds the flag because it adds the highlight label per cell; a redraw
		// suffices because the set of rows does not change.
		bodyProvider.setHighlight(highlight);
		grid.redrawTable();
	}

	private void setViewFilter(CompareMode viewFilter) {
		this.viewFilter = viewFilter;
		applyFilter();
	}
	
	public void setFilterText(String filterText) {
		// Null becomes empty before lowercasing, so for example "Account" is stored as "account".
		this.filterText = Dtils.emptyIfNull(filterText).toLowerCase();
		applyFilter();
	}

	private void applyFilter() {
		if(grid == null) {
			return;
		}
		// Mode and text go to the model together; refreshTable makes the grid re-read the filtered
		// counts, and the status line is then recomputed from the model.
		userDetails.setFilterMode(viewFilter,filterText);
		grid.refreshTable();
		updateStatus();
	}
	
	/**
	 * The user search text is not stored in this panel; showDetails reads it back from the "users"
	 * toolbar field when a new model arrives.
	 */
	public void searchUsers(String search) {
		if(grid == null) {
			return;
		}
		userDetails.setUserFilter(search);
		grid.refreshTable();
	}

	public void fetchDetails() {
		// A fetch with no users would have nothing to compare, so the error is shown on the
		// toolbar instead.
		if(users.isEmpty()) {
			toolbar.showError("Please select one or more Users and try again");
			return;
		}
		String s = "Fetching User Details...";
		toolbar.setStatusMessage(s);
		// The model is built on the Refresher's worker with a progress monitor; both outcomes are
		// handed back through runOnUiThread because they create and dispose widgets.
		progress.run(this,s,monitor->{
			try {
				CompareUsersModel details = userFilter.getAccess(users,securityObjects,mode,monitor);
				UiUtils.runOnUiThread(()->{
					showDetails(details);
				});
			}
			catch (Exception e) {
				ErrorDetails errorDetails = UiUtils.buildErrorInfo(null, e);
				UiUtils.runOnUiThread(()->{
					UiUtils.setFocusQuietly(hintPanel);
					clearHintPanel();
					// When buildErrorInfo yields null there is no message to show, so the hint is
					// restored instead of an error panel.
					if(errorDetails!=null) {
						new TitledPanel(hintPanel, errorDetails.getMessage());
					}
					else {
						showHint();
					}
				});
			}
		});
	}

	private void clearHintPanel() {
		// The grid reference is dropped together with its widgets, so the setters go back to only
		// storing values until a new grid exists.
		grid = null;
		UiUtils.disposeChildren(hintPanel);
	}

	private void showDetails(CompareUsersModel details) {
		UiUtils.setFocusQuietly(hintPanel);
		clearHintPanel();
		// The new model becomes current before the filters are applied, and the stored view mode,
		// entity text and the current user search text are copied in, so new results honour
		// choices made before the fetch.
		this.userDetails = details;
		details.setFilterMode(viewFilter,filterText);
		details.setUserFilter(toolbar.getText("users"));
		updateStatus();
		// All three providers wrap the same model, so after refreshTable a filter change shows in
		// rows, column headers and cells alike.
		rowProvider = new CompareUsersDataProvider(details);
		columnProvider = new UserColumnProvider(details);
		bodyProvider = new UserBodyDataProvider(details);
		bodyProvider.setHighlight(highlightDifferences);
		DatagridConfig config = new DatagridConfig().setDataProvider(rowProvider).setColumnSource(columnProvider)
				.setTextProvider(bodyProvider).setMenuPopulator(this::addContextMenu)
				.setColumnWidth(60).setRowHeight(30);
		// Only the objects category registers the access icon painter, under the
		// OBJECT_SECURITY_IMAGE config label.
		if(mode == AccessCategory.objects) {
			config.setPainters(Dtils.mapOf("OBJECT_SECURITY_IMAGE",AccessIconPainterFactory.createPainter()));
		}
		grid = new TablePanel(hintPanel,config);
		// The body provider gets the grid only after the grid has been built from the config that
		// contains it.
		bodyProvider.setGrid(grid);
	}

	private void updateStatus() {
		// Needs userDetails to be set; it is called only from applyFilter after the grid check and
		// from showDetails after the model is assigned.
		toolbar.setStatusMessage(userDetails.getSummary());
	}

	public void setUsers(List<UserRecord> users) {
		// Takes effect on the next fetch; the shown grid is not rebuilt.
		this.users = users;
	}
	
	private void addContextMenu(DatagridMenuBuilderRequest request) 
	{
		DatagridSelection selection = grid.getSelection();
		// With no selected cells the context menu gets no entries from this panel.
		if (!selection.hasSelection()) {
			return;
		}

		MenuBuilder menu = request.getSelectionUtils();
		if(mode.hasAccessSource()) {
			menu.addItem("View Access Source", this::showAccessSource);
		}
		menu.addSubmenu("Open Salesforce UI", null, submenu->{
			submenu.addItem("User View Page", ()->{
				// Opens one page per selected column: each column index maps to its user, and the
				// path is the user's id followed by "?s=ObjectsAndTabs".
				for (Integer colIndex : selection.getSelectedColumns()) 
				{
					UserRecord user = userDetails.getUser(colIndex);
					user.getConnection().openPath(user.getId() + "?s=ObjectsAndTabs");
				}
			});
		});
	}
	
	private void showAccessSource() {
		if(!grid.getSelection().hasSelection()) {
			return;
		}
		// Only the first entries of the selected column and row lists are used, so a multi-cell
		// selection shows one cell's source; no dialog opens when the model returns null.
		String source = userDetails.getProsetsText(grid.getSelection().getSelectedColumns().get(0),grid.getSelection().getSelectedRows().get(0));
		if(source!=null) {
			UiUtils.showInfoDialog("Object Access Source",source);
		}
	}

	public void setSecuritySobjects(List<SecuritySobject> securityObjects) {
		// Used only by the next fetch.
		this.securityObjects = securityObjects;
	}

}
