/*
 * Builds a toolbar and routes each of its controls to a PermsetActions callback: refresh, the user
 * filter dialog, the user and permset search boxes, unassign all, assign all, undo and save, plus
 * a status label. It also owns the UserFilter passed to applyUserFilter. The filter is created on
 * first use with every suggested license in its list, and the user search writes into that same
 * object. As a result, the name text and the dialog's license choices carry over between calls.
 */
package com.raldefen.realfire.internal.massassigner.permsets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ProsetManager;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.ManageProsetGroupsDialog;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.prosetgroups.ProsetGroupManager;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.UserFilter;
import com.raldefen.realfire.internal.usersmgmt.UserFiltersDialog;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class PermsetToolbar extends Composite {
	private ToolBar toolBar;
	private PermsetActions actions;
	private Text userSearchText;
	private Text permsetSearchText;
	private CLabel statusLabel;
	private UserFilter userFilter;
	private SalesforceConnection connection;
	private ProsetManager orgMetadata;
	private List<String> suggestions;

	public PermsetToolbar(Composite parent, SalesforceConnection connection, ProsetType proset, PermsetActions actions) {
		super(parent, SWT.NONE);
		this.connection = connection;
		// Kept as orgMetadata, which later supplies license names for the filter's suggestions.
		this.orgMetadata = connection.getFavoritesManager();
		this.actions = actions;
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		setLayout(UiUtils.createSingleColumnLayout());

		toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

		// Permission-set mode gets a drop-down refresh with an entry for all permsets, one entry
		// per saved group for this connection's config id, and a dialog to manage groups. Other
		// modes get a plain refresh that applies no group.
		if (proset.isPermset()) {
			UiUtils.addToolBarMenuItem(toolBar, "Refresh", "refresh.png", null, menu -> {
				UiUtils.addMenuItem(menu, "All Permsets", event -> applyGroup(null));

				new MenuItem(menu, SWT.SEPARATOR);
				ProsetGroupManager.instance.getGroupsForConnection(connection.getConfigId())
						.forEach(g -> UiUtils.addMenuItem(menu, g.getName(), event -> applyGroup(g)));
				new MenuItem(menu, SWT.SEPARATOR);

				UiUtils.addMenuItem(menu, "Manage Profile/Permset Groups",
						event -> new ManageProsetGroupsDialog(UiUtils.getModalShell(), connection).open());
			});
		} else {
			ToolItem tool = new ToolItem(toolBar, SWT.NONE);
			tool.setText("Refresh");
			tool.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/refresh.png"));
			tool.addSelectionListener(UiUtils.createSelectionAdapter(event -> {
				actions.applyGroup(null);
			}));
		}

		new ToolItem(toolBar, SWT.SEPARATOR);
		ToolItem filterItem = new ToolItem(toolBar, SWT.NONE);
		filterItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/filter.png"));
		filterItem.addSelectionListener(UiUtils.createSelectionAdapter(event -> showUserFilterDialog()));

		// Writes the typed text into the shared filter's name field before applying it, so the
		// license choices from the dialog are kept.
		userSearchText = UiUtils.addToolBarSearch(toolBar, "Search Users", s -> {
			getUserFilter().setNameFilter(s);
			actions.applyUserFilter(getUserFilter());
		});

		UiUtils.addToolBarSpacer(toolBar, 3);

		// The permset search text goes straight to the actions; it is not stored in the filter,
		// and showUserFilterDialog reads it back from this box.
		permsetSearchText = UiUtils.addToolBarSearch(toolBar, "Search Permsets", s -> {
			actions.applyPermsetSearch(s);
		});

		new ToolItem(toolBar, SWT.SEPARATOR);
		// assignMent fires unassignAll and assignMentNone fires assignAll, as their icons and
		// tooltips show.
		ToolItem assignMent = new ToolItem(toolBar, SWT.NONE);
		assignMent.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/access-none.png"));
		assignMent.addSelectionListener(UiUtils.createSelectionAdapter(event -> actions.unassignAll()));
		assignMent.setToolTipText("Unassign permission sets");

		ToolItem assignMentNone = new ToolItem(toolBar, SWT.NONE);
		assignMentNone.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/status_success.png"));
		assignMentNone.addSelectionListener(UiUtils.createSelectionAdapter(event -> actions.assignAll()));
		assignMentNone.setToolTipText("Assign permission sets");

		ToolItem undoItem = new ToolItem(toolBar, SWT.NONE);
		undoItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/undo.png"));
		undoItem.addSelectionListener(UiUtils.createSelectionAdapter(event -> actions.undoChanges()));
		undoItem.setToolTipText("Resets the changes to selected cells");

		new ToolItem(toolBar, SWT.SEPARATOR);
		ToolItem saveItem = new ToolItem(toolBar, SWT.NONE);
		saveItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/save_edit.gif"));
		saveItem.addSelectionListener(UiUtils.createSelectionAdapter(event -> actions.saveChanges()));
		saveItem.setToolTipText("Saves the changes to Server");

		new ToolItem(toolBar, SWT.SEPARATOR);
		// Starts empty and changes only through setStatusText.
		statusLabel = UiUtils.addToolBarLabel(toolBar, "");
	}

	/**
	 * Acts only when the dialog returns zero. It then reapplies the current permset search,
	 * because proset matching, which in PermsetAssignments reads the filter's licenses, has to run
	 * again after the licenses change.
	 */
	private void showUserFilterDialog() {
		if (UiUtils.isZero(new UserFiltersDialog(UiUtils.getModalShell(), getUserFilter()).open())) {
			actions.applyUserFilter(getUserFilter());
			actions.applyPermsetSearch(permsetSearchText.getText());
		}
	}

	private void applyGroup(ProsetGroup g) {
		actions.applyGroup(g);
	}

	@Override
	protected void checkSubclass() {
	}

	public void setStatusText(String status) {
		statusLabel.setText(status);
	}

	public String getPermsetSearchText() {
		return permsetSearchText.getText();
	}

	/**
	 * Created on first use with every suggested license selected; later calls return the same
	 * object, so the changes made by the dialog and the search box persist.
	 */
	public UserFilter getUserFilter() {
		if (userFilter == null) {
			userFilter = new UserFilter();

			userFilter.setLicenses(getSuggestions());
		}
		return userFilter;
	}

	/**
	 * Merges license names from the users manager and the org metadata into a case-insensitive
	 * TreeSet, which keeps only the first-added name of any pair that differs only in case. For
	 * example, "Partner" added before "partner" leaves "Partner". The sorted list is cached, so
	 * later calls don't pick up new licenses.
	 */
	private List<String> getSuggestions() {
		if (suggestions == null) {
			Set<String> licenses = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			
			licenses.addAll(connection.getUsersManager().getLicenses());
			licenses.addAll(orgMetadata.getLicenseNames());
			suggestions = Dtils.listOf(licenses).stream().sorted(Dtils::compareStringsIgnoreCase)
					.collect(Collectors.toList());
		}

		return suggestions;
	}

}
