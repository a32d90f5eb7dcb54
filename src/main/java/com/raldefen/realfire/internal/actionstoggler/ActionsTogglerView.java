/*
 * Builds the actions-toggler screen and keeps the fetched ActionsTogglerModel in currentState,
 * which every toolbar command reads or edits. The toolbar calls back through the ActionsToggler
 * methods. fetch hands filters to ActionsTogglerHandler, and its callbacks swap a progress panel
 * in content for a TablePanel. Row edits change items in currentState and only redraw the table.
 * saveChanges deploys the model through the handler and marks failing rows through item
 * references. Every command that touches the table needs a completed fetch first, so most of them
 * return early while table or currentState is still null.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.ListDataProvider;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;
import com.raldefen.realfire.internal.metadata.actionstoggler.model.ActionsSavedState;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ActionsTogglerView extends ConnectionPanel
		implements ActionsToggler {

	private ActionsToolbar toolbar;

	private RowNumberDataProvider enablementModel;
	private TablePanel table;
	private Composite content;
	private ActionsTogglerModel currentState;
	private ProgressPanel progressView;
	private ActionTableModel saveStateModel;
	private ActionsTogglerHandler service;
	/**
	 * Kept separately from the connection given to the superclass because openInSalesforce and
	 * saveChanges call it directly.
	 */
	private SalesforceConnection connection2;

	public ActionsTogglerView(Composite parent, SalesforceConnection connection) {
		super(parent, connection);
		this.connection2 = connection;
		service = new ActionsTogglerHandler(connection);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		setLayout(UiUtils.createGridLayout(1, 3, 5));

		// When the edition check fails, only a notice panel is built and no toolbar exists, so
		// none of the listener methods can be triggered and table stays null.
		if (!LicenseGuard.instance.isRestExplorerEnabled()) {
			new TitledPanel(this,
					"Actions toggler is not available in this edition");
			return;
		}

		toolbar = new ActionsToolbar(this, connection, this);
		content = new Composite(this, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		content.setLayout(UiUtils.createGridLayout(1, 0, 0));

		// Placeholder text shown in content until the first fetch replaces it.
		new SourceEditor(content, true, true, false).setText(
				"Click Refresh icon to fetch current enablements.\n\nNote that for Orgs with many Triggers, Validation Rules, "
						+ "Workflow Rule and/or Flows, it may take a while to load all details. "
						+ "You can speed up the process by retrieving only the items you are looking for using filters");
	}

	/**
	 * Empty override lifts SWT's subclassing check for this widget.
	 */
	@Override
	protected void checkSubclass() {
	}

	@Override
	public void fetch(ActionFilters filters) {
		// Pending edits are only checked against an existing model. After the user confirms, or
		// when there are no edits, the old model's root directory is removed before the new fetch
		// starts.
		if (currentState != null) {
			if (currentState.hasChanges()
					&& !UiUtils.askQuestion("Changes Pending",
							"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
			Dtils.deleteDirQuietly(currentState.getRootDir());
		}

		toolbar.setMessage("Fetching current enablements...");
		UiUtils.layoutWith(content, (c) -> {
			new ProgressPanel(c, "Fetching current enablements...", null);
		});

		// The handler may call back off the UI thread, so both callbacks hop onto it. They skip
		// all work if content was disposed, for example when the view closed mid-fetch.
		Consumer<ActionsTogglerModel> onSuccess = (r) -> {
			UiUtils.runOnUiThread(() -> {
				if (UiUtils.isDisposedOrNull((Object) content)) {
					return;
				}
				UiUtils.disposeChildren(content);
				setConnection(r);
				content.layout();
			});
		};

		Consumer<Exception> onFailure = (ex) -> {
			UiUtils.runOnUiThread(() -> {
				if (UiUtils.isDisposedOrNull((Object) content)) {
					return;
				}
				toolbar.setMessage("Error: " + ex.getMessage());
				UiUtils.disposeChildren(content);
				content.layout();
				UiUtils.handleError(ex);
			});
		};

		service.fetchEnablements(filters, onSuccess, onFailure);
	}

	private void setConnection(ActionsTogglerModel result) {
		// The snapshot is taken before the model is stored or shown. Search text typed while the
		// fetch ran is then applied to the new model.
		result.snapshot();
		currentState = result;
		result.setFilterText(toolbar.getSearchText());
		toolbar.setMessage("Fetched " + result.getSummary());
		enablementModel = new RowNumberDataProvider(result);
		this.saveStateModel = new ActionTableModel(result);
		DatagridConfig config = new DatagridConfig().setDataProvider(enablementModel)
				.setColumnSource(saveStateModel).setNullText("")
				.setResizable(false).setMenuPopulator(this::addRowActions);
		// Column names and widths are parallel lists of ten entries each, matched by position, so
		// "Label" gets 300 and "Active" gets 50.
		config.setColumns(new ListDataProvider(config,
				Dtils.listOf("Active", "Type", "Object", "Label", "Name",
						"Description", "Created By", "Created At", "Modified By",
						"Modified At"),
				Dtils.listOf(50, 120, 200, 300, 300, 400, 100, 200, 100,
						200)));

		table = new TablePanel(content, config);
	}

	private void addRowActions(DatagridMenuBuilderRequest request) {

		MenuBuilder menuUtils = request.getSelectionUtils();
		// "View Errors" is offered only when the clicked row is a real row (anchor index zero or
		// more) and its item has references. These references hold the per-row errors recorded by
		// saveChanges.
		if (request.getAnchorRow() >= 0 && currentState.itemHasReferences(request.getAnchorRow())) {
			menuUtils.addItem("View Errors",
					() -> UiUtils.showError("Save Errors",
							currentState.getItemReferences(request.getAnchorRow()).toString()));
		}

		// The selected items are resolved when the menu is built, so "View In Salesforce" opens
		// the rows selected at that moment, not at click time.
		List<ActionToggleItem> items = currentRows();
		if (request.getSelection().hasRows()) {
			menuUtils.addItem("View In Salesforce", () -> openInSalesforce(items));
		}
	}

	private void openInSalesforce(List<ActionToggleItem> items) {
		for (ActionToggleItem item : items) {
			// Items without a record id are skipped. Each other item opens its own page, so
			// selecting three rows with ids opens three pages.
			if (item.getRecordId() != null) {
				connection2.openUrl("/" + item.getRecordId());
			}
		}
	}

	private List<ActionToggleItem> currentRows() {
		// Maps each selected table row index to its model item through currentState.getItem.
		return table.getSelection().getRows().stream()
				.map(r -> this.currentState.getItem(r)).collect(Collectors.toList());
	}

	@Override
	public void refresh() {
		setEnablement(true);
	}

	@Override
	public void disableSelected() {
		setEnablement(false);
	}

	/**
	 * Sets the active flag on every selected row's item and only redraws. Nothing reaches the
	 * server until saveChanges.
	 */
	private void setEnablement(boolean enable) {
		if (this.table == null)
			return;
		table.getSelection().getRows()
				.forEach(r -> currentState.getItem(r).setActive(enable));
		table.redrawTable();
	}

	@Override
	public void resetSelected() {
		if (UiUtils.isDisposedOrNull(table))
			return;
		// Each selected row is restored through the model, then the table is redrawn to show the
		// restored values.
		table.getSelection().getRows().forEach(r -> currentState.restoreItem(r));
		table.redrawTable();
	}

	@Override
	public void saveChanges() {
		if (table == null)
			return;
		if (!currentState.hasChanges()) {
			UiUtils.showError("No Changes",
					"No assignment changes have been made!");
			return;
		}
		if (!UiUtils.askQuestion("Save Changes",
				"Are you sure you want to save assignment changes to Salesforce?"))
			return;

		// The progress panel is added below the table and is removed on the UI thread after the
		// deploy finishes, whether it succeeded, failed or threw.
		progressView = new ProgressPanel(content, "Saving Changes...", null);
		content.layout();

		connection2.runWithProgress("Saving assignment changes...",
				(monitor) -> {
					monitor.beginTask("Saving assignment changes...",
							IProgressMonitor.UNKNOWN);
					try {
						// References from an earlier save are cleared first, so the rows
						// highlighted after this deploy reflect only this deploy's errors.
						currentState.clearAllReferences();
						DeployResult results = service.deploy(currentState, monitor);
						// A successful deploy result can still leave individual rows with
						// references. That is why the red-row message is checked after the
						// baseline is updated and the table refreshed.
						if (results.isSuccess()) {
							currentState.updateBaseline();
							UiUtils.runOnUiThread(() -> {
								table.refreshTable();
								if (currentState.hasAnyReferences()) {
									UiUtils.showError("Error Saving Changes",
										"There were errors saving the enablement changes. "
												+ "Please check the rows highlighted in Red color to know more about individual errors.");
								}
							});
						} else {
							UiUtils.showError("Error while saving changes",
									results.getErrorDetails());
						}
					} catch (Exception ex) {
						UiUtils.handleError(ex);
					}

					UiUtils.runOnUiThread(() -> {
						UiUtils.disposeControl(progressView);
						content.layout();
					});
				});
	}

	@Override
	public void search(String text) {
		if (table == null)
			return;

		// The filter lives in the model. The table only re-reads it, so the text survives until
		// the next fetch, which copies it again in setConnection.
		currentState.setFilterText(text);
		table.refreshTable();
	}

	@Override
	public void saveState() {
		if (currentState == null)
			return;

		String stateName = UiUtils.askInput("Name",
				"Enter name to save current Actions enablement state as:");
		// A cancelled or blank name aborts without saving anything.
		if (Dtils.isBlank(stateName))
			return;

		service.saveState(stateName, currentState);
	}

	@Override
	public void loadState() {
		if (currentState == null)
			return;

		List<ActionsSavedState> states = service.getSavedStates();
		if (states.isEmpty()) {
			UiUtils.showError("No Saved States", "There are no saved states!");
			return;
		}

		DatatableConfig<ActionsSavedState> config = new DatatableConfig<>();
		config.setItems(states);
		config.setFilterable(false);
		ListPickerDialog<ActionsSavedState> dialog = new ListPickerDialog<>(
				UiUtils.getModalShell(), "Select State to load",
				"Select a stage and press okay. The enablement state will be importated into current view.",
				config);

		// In JFace, open() returns zero for OK, so any other result, such as cancel, leaves the
		// view unchanged.
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}

		// Only the first picked state is applied. It is restored into the current model by name,
		// then the table re-reads it.
		ActionsSavedState state = dialog.getSelectedItems().get(0);
		service.restoreSavedState(state.getName(), currentState);
		table.refreshTable();
	}

	@Override
	public void deleteStates() {
		// Checked before opening the dialog, which loads the same list again when it builds its
		// tree.
		if (service.getSavedStates().isEmpty()) {
			UiUtils.showError("No Saved States", "There are no saved states!");
			return;
		}

		DeleteStatesDialog d = new DeleteStatesDialog(UiUtils.getModalShell(),
				service);
		if (!UiUtils.isZero(d.open())) {
			return;
		}

		// Only the names of the ticked states are passed to the handler for deletion.
		service.deleteSavedStates(d.getSelectedStates().stream()
				.map(s -> s.getName()).collect(Collectors.toList()));
	}

	@Override
	public void setShowUpdatedOnly(boolean updatedOnly) {
		if (table == null)
			return;

		// A view option on the model: the table is refreshed, and no data is fetched again.
		currentState.setOnlyChanged(updatedOnly);
		table.refreshTable();
	}

}
