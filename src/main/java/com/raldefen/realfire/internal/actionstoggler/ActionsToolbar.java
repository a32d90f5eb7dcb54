/*
 * Holds the actions-toggler toolbar: filter editing, refresh, the state-management menu, search
 * box, show-only-updated toggle, row enable/disable/reset buttons, save, and a status label. Each
 * control forwards to the ActionsToggler listener. The fetch filters are kept in a field stored as
 * JSON in preferences, so they persist between sessions and are read anew on each Refresh.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ActionsToolbar extends Composite {
	private ToolBar toolBar;
	private CLabel messageLabel;
	private Text searchText;

	/**
	 * Loaded at field initialisation, before the constructor body wires the Refresh button that
	 * reads it.
	 */
	private ActionFilters filters = Preferences.getJson("actionsToggler.filters",
			ActionFilters.class);

	/**
	 * Display option for the view; kept apart from the fetch filters.
	 */
	private boolean showUpdatedOnly;

	public ActionsToolbar(Composite parent, SalesforceConnection connection,
			ActionsToggler listener) {
		super(parent, SWT.NONE);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		setLayout(UiUtils.createSingleColumnLayout());

		toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		UiUtils.addToolItem(toolBar, null, "filter.png", this::editFilters);
		UiUtils.addToolItem(toolBar, "Refresh", "refresh.png",
				() -> listener.fetch(filters));
		new ToolItem(toolBar, SWT.SEPARATOR);

		UiUtils.addToolBarMenuItem(toolBar, "State Mgmt", null, null,
				(menu) -> {
					UiUtils.addMenuItem(menu, "Save State",
							(e) -> listener.saveState());
					UiUtils.addMenuItem(menu, "Load State",
							(e) -> listener.loadState());
					new MenuItem(menu, SWT.SEPARATOR);
					UiUtils.addMenuItem(menu, "Delete States",
							(e) -> listener.deleteStates());
				});

		new ToolItem(toolBar, SWT.SEPARATOR);

		searchText = UiUtils.addToolBarSearch(toolBar, "Search",
				listener::search);

		UiUtils.addToolBarSpacer(toolBar, 3);
		UiUtils.addToolBarMenuItem(toolBar, "Show", null, null, (menu) -> {
			UiUtils.addCheckMenuItem(menu, "Show Only Updated",
					showUpdatedOnly, (sel) -> {
						// The local flag is updated before the listener is told, so the check
						// item's stored state matches what the view applies.
						showUpdatedOnly = sel;
						listener.setShowUpdatedOnly(sel);
					});
		});

		new ToolItem(toolBar, SWT.SEPARATOR);
		UiUtils.addToolItem(toolBar, null, "Disables selected actions",
				"status_success_disabled2.png",
				listener::disableSelected);
		UiUtils.addToolItem(toolBar, null, "Enables the selections actions",
				"status_success.png", listener::refresh);
		UiUtils.addToolItem(toolBar, null,
				"Resets the selections actions status", "undo.png",
				listener::resetSelected);

		new ToolItem(toolBar, SWT.SEPARATOR);
		UiUtils.addToolItem(toolBar, null, "Saves the changes to server",
				"save_edit.gif", listener::saveChanges);

		new ToolItem(toolBar, SWT.SEPARATOR);
		messageLabel = UiUtils.addToolBarLabel(toolBar, "");
	}

	private void editFilters() {
		ActionsTogglerFiltersDialog d = new ActionsTogglerFiltersDialog(
				UiUtils.getModalShell(), filters);

		// Anything but OK, which is zero in JFace, keeps the previous filters and preferences.
		if (!UiUtils.isZero(d.open())) {
			return;
		}

		filters = d.getFilters();

		// Persisted under the same key that the field initialiser reads.
		Preferences.setJson("actionsToggler.filters", filters);
	}

	@Override
	protected void checkSubclass() {
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	public String getSearchText() {
		return searchText.getText();
	}

}
