/*
 * Shows a two-pane deployments view: the upper table lists deployments and the lower table lists
 * the runs of whichever deployments are selected there. Toolbar buttons, context menus and row
 * listeners all route user actions to the shared DeploymentService, which does the saving,
 * running, cancelling and deleting. After each change the panel rebuilds its tables from the
 * service, either directly or when a subscribed deployment or run event arrives. The trackedIds
 * list holds the ids of the selected deployments, so run events are acted on only for deployments
 * whose runs are being shown.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.FilterOperator;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilterItem;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentBase;
import com.raldefen.realfire.internal.deployments.model.DeploymentFolder;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class DeploymentsPanel extends MarginDisposableComposite {

	/**
	 * Holds DeploymentBase rows; only the Deployment subtype fills the per-deployment columns and
	 * takes part in actions.
	 */
	private DatatableViewer<DeploymentBase> deploymentTable;
	/**
	 * Always rebuilt by refreshRuns from the current deployment selection, sorted newest start
	 * time first.
	 */
	private DatatableViewer<DeploymentRun> runTable;
	private ActionToolBar toolbar;
	/**
	 * Deployment ids whose runs are in runTable; replaced as a whole on each refreshRuns and read
	 * by onRunChanged to skip events for other deployments.
	 */
	private List<String> trackedIds = new ArrayList<>();
	private Map<String, DeploymentFolder> folders = new StringMap();
	private DeploymentService deploymentController = DeploymentService.INSTANCE;

	/**
	 * Without the enterprise edition only a notice panel is added and the method returns early, so
	 * the toolbar, tables and event subscriptions are never created.
	 */
	public DeploymentsPanel(Composite parent) {
		super(parent, SWT.NONE);

		if (!LicenseManager.instance.isEnterpriseEdition()) {
			new TitledPanel(this, "Deployments feature is available in Enterprise edition");
			return;
		}

		// The toolbar is created before the sash form so that it sits above the tables; its
		// callbacks touch deploymentTable only when invoked, by which time the table exists.
		createToolbar();

		var split = new GridSashForm(this, SWT.VERTICAL);
		createDeploymentTable(split);
		createRunTable(split);

		// Fills the deployment table and then the run table, which requires both tables to exist.
		refreshAll();

		// Event handlers may be called off the UI thread, so every widget update is posted through
		// runOnUiThread.
		subscriptions.subscribe(EventType.Deployment_Added, evt -> UiUtils.runOnUiThread(() -> {
			revealDeployment((Deployment) evt.getData());
		}));

		subscriptions.subscribe(EventType.Deployment_Updated, evt -> UiUtils.runOnUiThread(() -> {
			refreshDeployments();
		}));

		subscriptions.subscribe(EventType.Deployment_Removed, evt -> UiUtils.runOnUiThread(() -> {
			refreshDeployments();
		}));

		// Run events go through onRunChanged, which checks the deployment id before it posts
		// anything to the UI thread.
		subscriptions.subscribe(EventType.DeploymentRun_Added, evt -> onRunChanged((DeploymentRun) evt.getData()));

		// The removal event carries a list of runs, and the deployment id of the first one decides
		// whether the run table is refreshed.
		subscriptions.subscribe(EventType.DeploymentRuns_Removed,
				evt -> onRunChanged((DeploymentRun) ((List) evt.getData()).get(0)));

		subscriptions.subscribe(EventType.DeploymentRun_Updated, evt -> onRunChanged((DeploymentRun) evt.getData()));
	}

	/**
	 * Reloads all deployments first so that the newly added one is present as a row before it is
	 * selected and focused.
	 */
	private void revealDeployment(Deployment deployment) {
		refreshDeployments();
		deploymentTable.setSelectedItem(deployment);
		deploymentTable.setFocus();
	}

	private void refreshAll() {
		refreshDeployments();
	}

	/**
	 * Events for deployments that are not currently selected are ignored, so the run table is
	 * reloaded only when its visible content could change.
	 */
	private void onRunChanged(DeploymentRun evtRun) {
		if (!trackedIds.contains(evtRun.getDeploymentId()))
			return;
		UiUtils.runOnUiThread(() -> {
			refreshRuns();
		});
	}

	/**
	 * Keeps only DeploymentBase items from the service list, then rebuilds the runs because the
	 * selection may now point at changed or removed deployments.
	 */
	private void refreshDeployments() {
		deploymentTable.setItems(UiUtils.filterByType(deploymentController.listDeployments(), DeploymentBase.class));
		refreshRuns();
	}

	/**
	 * Sets up the upper table: double-action on rows opens the edit dialog, the after-rows
	 * listener reloads the runs for the selection, and status messages go to the toolbar.
	 */
	private void createDeploymentTable(GridSashForm split) {
		var tc = new DatatableConfig<DeploymentBase>();

		tc.setFilterable(false);
		tc.setName(getClass().getCanonicalName() + "-jobs");
		tc.setMessageSink(text -> toolbar.setStatusMessage(text));
		tc.setActionHandler(menu -> buildSelectionMenu(menu));
		tc.setRowsListener(items -> editDeployment());
		tc.setAfterRowsListener(items -> refreshRuns());
		tc.setSortEnabled(true);
		tc.setFilterable(true);
		tc.setSelectable(false);

		tc.setItemLabel("Deployments");
		// The Package.xml preview item is offered only while at least one row is selected and
		// receives every selected item.
		tc.setSelectionHandler(menu -> {
			if (deploymentTable.hasSelection()) {
				menu.addItem("Copy as Package.xml",
						() -> deploymentController.previewPackageXml(deploymentTable.getSelectedItems()));
			}
		});

		tc.addColumnWithImage("Name", ColumnType.text, 300, t -> t.getName(), ImageProvider::imageForDeployment);
		// Every column except Name goes through applyToDeployment, so rows that are not Deployment
		// instances leave these cells empty.
		tc.addColumn("Group", ColumnType.text, 150, t -> applyToDeployment(t, j -> j.getFolderOrDefault()));
		tc.addColumn("Type", ColumnType.text, 75, t -> applyToDeployment(t, j -> j.getType()));
		tc.addColumnWithImage("Last Run Status", ColumnType.text, 125,
				t -> applyToDeployment(t, j -> j.getLastRunStatusLabel()),
				t -> applyToDeployment(t, j -> getDeploymentStatusImage(j)));
		tc.addColumn("Last Run Message", ColumnType.text, 150, t -> applyToDeployment(t, j -> j.getLastRunMessage()));
		// The enabled rule looks up a connection named after the row; it returns that connection's
		// connected state, or null when no connection of that name exists.
		tc.addColumn("Source", ColumnType.text, 250, t -> applyToDeployment(t, j -> j.getSource())).setEnabledRule(i -> {
			var conn = ConnectionService.instance.findConnectionByName(i.getName());
			if (conn != null) {
				return conn.isConnected();
			} else
				return null;
		});
		tc.addColumn("Target", ColumnType.text, 250, t -> applyToDeployment(t, j -> j.getTarget()));
		tc.addColumn("Notes", ColumnType.text, 200, t -> applyToDeployment(t, j -> j.getNotes()));
		// Shows the sum of both list sizes, e.g. 3 upsert plus 2 retrieve components displays 5.
		tc.addColumn("Deploy/Retrieve Components", ColumnType.integer, 100, t -> applyToDeployment(t,
				j -> j.getUpsertComponents().size() + j.getRetrieveComponents().size()));
		tc.addColumn("Delete Components", ColumnType.integer, 100, t -> applyToDeployment(t,
				j -> j.getPreDeleteComponents().size() + j.getPostDeleteComponents().size()));
		tc.addColumn("Last Run At", ColumnType.datetime, 175,
				t -> applyToDeployment(t, j -> j.getLastRunAt()));
		tc.addColumn("Created At", ColumnType.datetime, 175,
				t -> applyToDeployment(t, j -> j.getCreatedAt()));
		tc.addColumn("Modified At", ColumnType.datetime, 175,
				t -> applyToDeployment(t, j -> j.getUpdatedAt()));

		deploymentTable = new DatatableViewer<>(split, tc);
	}

	/**
	 * Casts and applies the mapper only for Deployment rows; other DeploymentBase subtypes yield
	 * null, which the table shows as an empty cell.
	 */
	private <T> T applyToDeployment(DeploymentBase t, Function<Deployment, T> mapper) {
		if (t instanceof Deployment) {
			return mapper.apply((Deployment) t);
		} else
			return null;
	}

	/**
	 * Returns the first selected Deployment or null; a selection made only of non-Deployment rows
	 * also gives null.
	 */
	private Deployment getSelectedDeployment() {
		return (Deployment) Dtils.firstOrNull(getSelectedDeployments());
	}

	private List<Deployment> getSelectedDeployments() {
		return UiUtils.filterByType(deploymentTable.getSelectedItems(), Deployment.class);
	}

	/**
	 * Edits the first selected deployment only; the result is saved only when the dialog's open
	 * call returns zero, and any other return code drops the changes.
	 */
	private void editDeployment() {
		var deployment = getSelectedDeployment();
		if (deployment == null) {
			toolbar.showError("No Deployments are selected to edit!");
			return;
		}

		var dialog = new DeploymentDialog(UiUtils.getModalShell(), deployment, getFolderNames(), null);
		if (!UiUtils.isZero(dialog.open()))
			return;

		deploymentController.saveDeployment(dialog.getDeployment());
	}

	/**
	 * Builds the deployment context menu: "New Deployment" is always present, Open Other, Edit and
	 * Clone need exactly one selected Deployment, Delete needs at least one, and run actions are
	 * appended only for a single selection.
	 */
	private void buildSelectionMenu(MenuBuilder menu) {
		var deployments = getSelectedDeployments();

		menu.addItem("New Deployment", () -> createDeployment());
		menu.addSeparator();

		var isSingleSelection = deployments.size() == 1;
		var deployment = (Deployment) Dtils.firstOrNull(deployments);

		if (!deployments.isEmpty()) {
			if (isSingleSelection) {
				menu.addSubmenu("Open Other", null, sub -> {
					sub.addItem("Open Deployment Config File", () -> deploymentController.openOutputFolder(deployment));


					if (isSingleSelection) {
						// Only a source or target string starting with "file" offers a folder
						// item, and the local path is taken from it through Url.getFilePath.
						if (deployment.getSource() != null && deployment.getSource().startsWith("file"))
							sub.addItem("Open Source Folder",
									() -> UiUtils.openFolder(Url.getFilePath(deployment.getSource())));
						if (deployment.getTarget() != null && deployment.getTarget().startsWith("file"))
							sub.addItem("Open Target Folder",
									() -> UiUtils.openFolder(Url.getFilePath(deployment.getTarget())));
					}
				});

				menu.addItem("Edit", () -> editDeployment());
				menu.addItem("Clone", () -> cloneDeployment());
			}

			menu.addItem("Delete", () -> deleteDeployments());
		}


		menu.addSeparator();
		if (isSingleSelection)
			buildDeploymentActions(menu, deployment);
	}

	/**
	 * Shared by the context menu and the toolbar Actions menu. Run actions appear only when the
	 * deployment has never run or its last run has finished; while a run is active, deploy-type
	 * deployments get Cancel instead, and retrieve-type ones get nothing.
	 */
	private void buildDeploymentActions(MenuBuilder menu, Deployment deployment) {
		if (deployment.getLastRunStatus() == null || deployment.getLastRunStatus().isFinished()) {
			if (deployment.getType().isRetrieve()) {
				menu.addItemWithImage("Retrieve", "execute.gif", () -> retrieveDeployment(deployment));
			} else {
				// Deploy-type deployments also offer Retrieve, but only once they have upsert
				// components to retrieve.
				if (!deployment.getUpsertComponents().isEmpty())
					menu.addItemWithImage("Retrieve", "execute.gif", () -> retrieveDeployment(deployment));
				if (deployment.getLastRunStatus() == null || deployment.getLastRunStatus().isFinished()) {
					menu.addItemWithImage("Validate", "execute.gif", () -> validateDeployment(deployment));
					menu.addItemWithImage("Deploy", "execute.gif", () -> deployMetadata(deployment));
				}
			}
		} else if (deployment.getType().isDeploy()) {
			// The active run is looked up when the item is clicked, not when the menu is built, so
			// a run that finished in between produces the error dialog.
			menu.addItemWithImage("Cancel", null, () -> {
				var run = findActiveRun(deployment);
				if (run == null) {
					UiUtils.showError("Could not identify the Run",
							"Could not identify the Run that needs to be cancelled!");
				} else
					cancelRun(run);
			});
		}

		menu.addSeparator();

		// Retrieve-type deployments manage one component list; deploy-type deployments manage the
		// upsert, pre-delete and post-delete lists separately.
		if (deployment.getType().isRetrieve()) {
			menu.addItem("Manage Retrieve Components",
					() -> manageComponents(deployment, ComponentPickerMode.retrieve));
		} else {
			menu.addItem("Manage Deploy Components", () -> manageComponents(deployment, ComponentPickerMode.upsert));
			menu.addItem("Manage Pre Delete Components",
					() -> manageComponents(deployment, ComponentPickerMode.pre_delete));
			menu.addItem("Manage Post Delete Components",
					() -> manageComponents(deployment, ComponentPickerMode.post_delete));
		}
	}

	/**
	 * Opens the component picker for one list of the deployment and saves the deployment after the
	 * picker returns zero. The source connection is always required; the target connection is
	 * required only when the mode involves the target, and it is never looked up for retrieve-type
	 * deployments.
	 */
	private void manageComponents(Deployment job, ComponentPickerMode mode) {
		var srcConn = ConnectionService.instance.findConnectionByName(Url.getSfdcConnectionName(job.getSource()));
		var targetConn = job.getType().isRetrieve() ? null : ConnectionService.instance
				.findConnectionByName(Url.getSfdcConnectionName(job.getTarget()));
		if (!mode.involvesTarget()) {
			if (srcConn == null) {
				UiUtils.showError("Error", "Please select Source connection and try again");
				return;
			}
		} else if (srcConn == null || targetConn == null) {
			UiUtils.showError("Error",
					"Please select both Source and Target connections and try again");
			return;
		}

		// Connections are connected before the picker opens, because the dialog receives them
		// ready for use.
		if (srcConn != null)
			srcConn.ensureConnected();
		if (targetConn != null)
			targetConn.ensureConnected();

		// Any mode other than retrieve, upsert or pre_delete falls through to the post-delete
		// list, both here and when the result is stored below.
		List existing = null;
		if (mode == ComponentPickerMode.retrieve)
			existing = job.getRetrieveComponents();
		else if (mode == ComponentPickerMode.upsert)
			existing = job.getUpsertComponents();
		else if (mode == ComponentPickerMode.pre_delete)
			existing = job.getPreDeleteComponents();
		else
			existing = job.getPostDeleteComponents();

		var dialog = new ComponentsPickerDialog(UiUtils.getModalShell(), srcConn, targetConn, existing, mode);
		if (!UiUtils.isZero(dialog.open()))
			return;

		// The picked list replaces the existing list on the deployment object itself, and
		// saveDeployment then persists the changed object.
		var updated = dialog.getPickedComponents();
		if (mode == ComponentPickerMode.retrieve)
			job.setRetrieveComponents(updated);
		else if (mode == ComponentPickerMode.upsert)
			job.setUpsertComponents(updated);
		else if (mode == ComponentPickerMode.pre_delete) {
			job.setPreDeleteComponents(updated);
		} else
			job.setPostDeleteComponents(updated);

		deploymentController.saveDeployment(job);
	}

	/**
	 * Returns any one unfinished run of the deployment, or null when all of its runs have
	 * finished.
	 */
	private DeploymentRun findActiveRun(Deployment deployment) {
		return deploymentController.listRuns(deployment.getId()).stream().filter(r -> !r.getStatus().isFinished())
				.findAny().orElse(null);
	}

	private void cloneDeployment() {
		deploymentController.copyDeployment(getSelectedDeployment());
	}

	/**
	 * Deletes every selected Deployment after a confirmation whose text includes the count, e.g.
	 * "selected 3 Deployments"; an empty selection only shows a message.
	 */
	private void deleteDeployments() {
		var toDelete = getSelectedDeployments();
		if (toDelete.isEmpty()) {
			UiUtils.showMessage("No items are selected to delete");
			return;
		}

		if (!UiUtils.confirm("Delete Deployments?",
				"Deleting Deployments will delete all corresponding Deployment Runs and associated files from local file system. "
						+ "This operations doesn't change or delete anything in Salesforce. The operation cannot be reverted.\n\n"
						+ "Are you sure you want to delete selected " + toDelete.size() + " Deployments?\n\n"))
			return;

		deploymentController.deleteDeployments(toDelete);
	}

	/**
	 * prepareForRun is called before the confirmation, so preparation happens even when the user
	 * then declines the deploy.
	 */
	private void deployMetadata(Deployment job) {
		deploymentController.prepareForRun(job);
		if (!UiUtils.confirm("Deploy Metadata?", "Are you sure you want to deploy [" + job.getName() + "]?"))
			return;

		deploymentController.executeOperation(job, null, DeploymentRunOperation.deploy, null);
	}

	/**
	 * Validate and retrieve start immediately, with no confirmation step, unlike deploy.
	 */
	private void validateDeployment(Deployment job) {
		deploymentController.prepareForRun(job);
		deploymentController.executeOperation(job, null, DeploymentRunOperation.validate, null);
	}

	private void retrieveDeployment(Deployment job) {
		deploymentController.prepareForRun(job);
		deploymentController.executeOperation(job, null, DeploymentRunOperation.retrieve, null);
	}

	/**
	 * Sets up the lower table: row action opens run editors, and the context menu is built from
	 * the run selection by buildRunMenu.
	 */
	private void createRunTable(GridSashForm split) {
		var tc = new DatatableConfig<DeploymentRun>();

		tc.setFilterable(false);
		tc.setName(getClass().getCanonicalName() + "-runs");
		tc.setActionHandler(menu -> buildRunMenu(menu));

		tc.setRowsListener(items -> openRunEditors());

		tc.addColumn("Deployment", ColumnType.text, 175, r -> r.getDeploymentCurrent().getName());
		tc.addColumn("Start Time", ColumnType.datetime, 175, r -> r.getStartTime());
		tc.addColumn("Operation", ColumnType.text, 75, r -> r.getOperation());
		tc.addColumnWithImage("Status", ColumnType.text, 125, r -> r.getStatusLabel(), r -> getRunStatusImage(r));
		tc.addColumn("Stage", ColumnType.text, 125, r -> r.getStage());
		tc.addColumnWithImage("Components", ColumnType.text, 200, r -> r.getComponentsLabel(),
				r -> getComponentsImage(r));
		tc.addColumnWithImage("Tests", ColumnType.text, 200, r -> r.getTestsLabel(), r -> getTestsImage(r));
		tc.addColumnWithImage("Coverage", ColumnType.text, 200, r -> r.getCoverageLabel(), r -> getCoverageImage(r));
		tc.addColumn("Message", ColumnType.text, 400, r -> r.getMessage());
		tc.addColumn("End Time", ColumnType.datetime, 150, r -> r.getEndTime());
		tc.addColumn("Elapsed Time (s)", ColumnType.integer, 150, r -> getElapsedSeconds(r));
		tc.addColumn("Deploy Id", ColumnType.text, 150, r -> r.getSfdcDeploymentId());
		tc.addColumn("Error Code", ColumnType.text, 200, r -> r.getErrorStatusCode());

		runTable = new DatatableViewer<>(split, tc);
	}

	/**
	 * A completed validation gets its own icon so it can be told apart from a completed deploy;
	 * all other cases use the shared status icon.
	 */
	private Image getRunStatusImage(DeploymentRun j) {
		if (j.getStatus().isCompleted() && j.getOperation().isValidate()) {
			return UIResources.getImage("status_created.png");
		}
		return ImageProvider.imageForDeploymentStatus(j.getStatus());
	}

	/**
	 * Deployments that have never run show no icon; the null check on the operation protects
	 * deployments with a status but no recorded operation.
	 */
	private Image getDeploymentStatusImage(Deployment j) {
		if (j.getLastRunStatus() == null) {
			return null;
		}

		if (j.getLastRunStatus().isCompleted() && j.getLastRunOperation() != null
				&& j.getLastRunOperation().isValidate()) {
			return UIResources.getImage("status_created.png");
		}
		return ImageProvider.imageForDeploymentStatus(j.getLastRunStatus());
	}

	/**
	 * Null while the run has no end time; otherwise the absolute whole-second gap, e.g. start
	 * 10:00:00 and end 10:01:30 gives 90.
	 */
	private Integer getElapsedSeconds(DeploymentRun r) {
		if (r.getEndTime() == null)
			return null;
		return (int) Math.abs(ChronoUnit.SECONDS.between(r.getStartTime(), r.getEndTime()));
	}

	/**
	 * Retrieves get no icon, runs with a missing or zero coverage total show the skipped icon, and
	 * otherwise any coverage error shows the error icon.
	 */
	private Image getCoverageImage(DeploymentRun run) {
		if (run.getOperation().isRetrieve())
			return null;

		if (run.getCoveragesTotalCount() == null || run.getCoveragesTotalCount() == 0) {
			return UIResources.getImage("status_skipped_disabled.png");
		}

		return Dtils.zeroIfNull(run.getCoveragesErrorsCount()) > 0 ? UIResources.getImage("status_error2.png")
				: UIResources.getImage("status_success.png");
	}

	/**
	 * Null counts are taken as zero. With 10 tests, 4 completed and the run unfinished, the
	 * processing icon is shown; once the run has finished, the result is error if any test failed
	 * and success otherwise.
	 */
	private Image getTestsImage(DeploymentRun run) {
		if (run.getOperation().isRetrieve())
			return null;

		var testsCount = Dtils.zeroIfNull(run.getTestsTotalCount());
		var testsErrors = Dtils.zeroIfNull(run.getTestsErrorsCount());
		var testsCompleted = Dtils.zeroIfNull(run.getTestsCompletedCount());

		if (testsCount == 0) {
			return UIResources.getImage("status_skipped_disabled.png");
		} else if (testsCompleted < testsCount && !run.getStatus().isFinished()) {
			return UIResources.getImage("status_processing2.png");
		}

		return testsErrors > 0 ? UIResources.getImage("status_error2.png")
				: UIResources.getImage("status_success.png");
	}

	/**
	 * Completed and failed components both count as processed, e.g. 5 total with 3 completed and 2
	 * errors is no longer processing, so the error icon shows even before the run finishes.
	 */
	private Image getComponentsImage(DeploymentRun run) {
		var compsCount = Dtils.zeroIfNull(run.getComponentsTotalCount());
		var compsErrors = Dtils.zeroIfNull(run.getComponentsErrorsCount());
		var compsCompleted = Dtils.zeroIfNull(run.getComponentsCompletedCount());

		if (compsCount == 0) {
			return UIResources.getImage("status_skipped_disabled.png");
		} else if (compsCompleted + compsErrors < compsCount && !run.getStatus().isFinished()) {
			return UIResources.getImage("status_processing2.png");
		}

		return compsErrors > 0 ? UIResources.getImage("status_error2.png")
				: UIResources.getImage("status_success.png");
	}

	/**
	 * Nothing is added for an empty selection. Open and the Open Other items act on all selected
	 * runs, while Cancel and Quick Deploy require exactly one.
	 */
	private void buildRunMenu(MenuBuilder menu) {
		var items = runTable.getSelectedItems();
		var isSingle = items.size() == 1;
		var run = items.isEmpty() ? null : items.get(0);

		if (items.isEmpty())
			return;

		menu.addItem("Open", () -> openRunEditors());
		menu.addSubmenu("Open Other", null, s -> {
			s.addItem("Open Run Config File", () -> openRunConfigFiles());
			s.addItem("Open Run Folder", () -> openRunFolders());
			s.addItem("Open Target Folder", () -> openTargetFolders());
		});

		// A single run shows the Salesforce UI item only if it has a Salesforce deployment id;
		// with several runs the item is always shown and openSalesforceDeploymentPage skips runs
		// without an id.
		if (isSingle) {
			if (run.getSfdcDeploymentId() != null) {
				menu.addSubmenu("Open Salesforce UI", null,
						s -> s.addItem("Deployment Page", () -> openSalesforceDeploymentPage()));
			}
		} else {
			menu.addSubmenu("Open Salesforce UI", null,
					s -> s.addItem("Deployment Page", () -> openSalesforceDeploymentPage()));
		}

		menu.addSeparator();

		// Cancel is offered only for deploy-type runs that are neither finished nor already
		// cancelling.
		if (isSingle && run.getDeployment().getType().isDeploy() && !run.getStatus().isFinished()
				&& !run.getStatus().isCanceling()) {
			menu.addItem("Cancel", () -> cancelRun(run));
		}

		if (isSingle && canQuickDeploy(run)) {
			menu.addItem("Quick Deploy", () -> quickDeploy(items.get(0)));

			menu.addSeparator();
		}

		menu.addItem("Delete", () -> deleteRuns());
	}

	/**
	 * Quick deploy requires a deploy-type deployment, a completed validate run, a daysUntil value
	 * for its end time of at most 10, e.g. 11 hides the item, and at least one completed test.
	 */
	private boolean canQuickDeploy(DeploymentRun run) {
		if (!run.getDeployment().getType().isDeploy()) {
			return false;
		}

		if (run.getStatus() != DeploymentStatus.completed || !run.getOperation().isValidate())
			return false;

		if (UiUtils.daysUntil(run.getEndTime()) > 10)
			return false;

		if (Dtils.zeroIfNull(run.getTestsCompletedCount()) <= 0)
			return false;

		return true;
	}

	/**
	 * Quick deploy and retrieve runs are rejected before any confirmation; otherwise, after
	 * confirmation, the service cancel runs under a progress dialog that receives the progress
	 * monitor.
	 */
	private void cancelRun(DeploymentRun run) {
		if (run.getOperation().isQuickDeploy() || run.getOperation().isRetrieve()) {
			UiUtils.showError("Cannot Cancel", "Cannot cancel the Retrieve or Quick Deploy operation");
			return;
		}


		if (!UiUtils.confirm("Cancel Run of [" + run.getDeployment().getName() + "]?",
				"Are you sure you want to Cancel the deployment?"))
			return;

		UiUtils.runWithProgress("Cancelling Run " + run.getDeployment().getName(),
				m -> deploymentController.cancelRun(run, m));
	}

	/**
	 * Only validate, deploy and quick-deploy runs open an editor, one editor for each selected
	 * run; other operations are skipped.
	 */
	private void openRunEditors() {
		if (runTable.getSelectedItems().isEmpty())
			return;

		for (var run : runTable.getSelectedItems()) {
			if (!run.getOperation().isValidate() && !run.getOperation().isDeploy()
					&& !run.getOperation().isQuickDeploy())
				continue;

			UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
					new DeploymentEditorInput(null, run));
		}
	}

	/**
	 * Several selected runs can map to the same folder, so distinct opens each folder only once.
	 */
	private void openRunConfigFiles() {
		runTable.getSelectedItems().stream().map(r -> deploymentController.getRunFolder(r)).distinct()
				.forEach(f -> UiUtils.openFile(f.getAbsolutePath()));
	}

	private void openRunFolders() {
		runTable.getSelectedItems().stream().map(r -> deploymentController.getRunFolder(r)).distinct()
				.forEach(f -> UiUtils.openFolder(f.getAbsolutePath()));
	}

	private void openTargetFolders() {
		runTable.getSelectedItems().stream().map(r -> {
			if (StringUtils.startsWith(r.getDeployment().getTarget(), "file://")) {
				return Url.getFilePath(r.getDeployment().getTarget());
			} else if (Dtils.isNotBlank(r.getOutputFolder()))
				return r.getOutputFolder();
			else
				return null;
		}).filter(Objects::nonNull).distinct().forEach(f -> UiUtils.openFolder(f));
	}


	/**
	 * Acts only on a completed run. The validated run is passed to the service as the base of the
	 * quick deploy, and the deployment is fetched again from the service so the current stored
	 * version is used.
	 */
	private void quickDeploy(DeploymentRun run) {
		if (run.getStatus() != DeploymentStatus.completed)
			return;

		var deployment = deploymentController.findDeployment(run.getDeploymentId());

		if (!UiUtils.confirm("Quick Deploy?", "Are you sure you want to Quick Deploy [" + deployment.getName()
				+ "] validated at " + UiUtils.formatDateTime(run.getStartTime()) + "?"))
			return;

		deploymentController.executeOperation(deploymentController.findDeployment(run.getDeployment().getId()), run,
				DeploymentRunOperation.quickdeploy, null);
	}

	/**
	 * For each selected run with a Salesforce deployment id, the connection is resolved from its
	 * deployment's target, and that org's deployment monitor page is opened for the id.
	 */
	private void openSalesforceDeploymentPage() {
		var withJobs = runTable.getSelectedItems().stream().filter(r -> Dtils.isNotBlank(r.getSfdcDeploymentId()))
				.collect(Collectors.toList());
		if (withJobs.isEmpty())
			return;

		for (var r : withJobs) {
			var deployment = deploymentController.findDeployment(r.getDeploymentId());
			ConnectionService.instance.getConnectionByName(Url.getSfdcConnectionName(deployment.getTarget()))
					.openUrl("/changemgmt/monitorDeploymentsDetails.apexp?asyncId=" + r.getSfdcDeploymentId());
		}
	}

	/**
	 * Runs that are still unfinished get a stronger confirmation text; both texts include the
	 * number of selected runs.
	 */
	private void deleteRuns() {
		var items = runTable.getSelectedItems();
		if (items.isEmpty()) {
			return;
		}

		if (items.stream().filter(r -> !r.getStatus().isFinished()).findAny().isPresent()) {
			if (!UiUtils.confirm("Non finished Runs?",
					"Some Runs are still not finished. Are you sure you want to go ahead and Delete selected "
							+ items.size() + " Runs?"))
				return;
		} else {
			if (!UiUtils.confirm("Delete Runs?",
					"Are you sure you want to Delete selected " + items.size() + " Runs?"))
				return;
		}

		deploymentController.deleteRuns(items);
	}


	/**
	 * The Actions menu is filled each time it opens and stays empty unless exactly one row is
	 * selected.
	 */
	private void createToolbar() {
		toolbar = new ActionToolBar(this);
		toolbar.addReloadItem(() -> syncDeployments());
		toolbar.addSeparator();
		toolbar.addDataSearch(t -> deploymentTable.setFilterText(t));
		toolbar.showFilterMenu(this::buildFilters, () -> deploymentTable.getFilter(),
				f -> deploymentTable.setFilter(f));
		toolbar.addSeparator();
		toolbar.addAddItem(() -> createDeployment());
		toolbar.addEditItem(() -> editDeployment());
		toolbar.addCloneItem(() -> cloneDeployment());
		toolbar.addDeleteItem(() -> deleteDeployments());
		toolbar.addSeparator();
		toolbar.addMenuItem("Actions", (String) null, (Runnable) null, menu -> {
			if (deploymentTable.getSelectedItems().size() == 1)
				buildDeploymentActions(menu, (Deployment) deploymentTable.getSelectedItem());
		});
		toolbar.addSeparator();
		toolbar.layout();

	}

	/**
	 * Produces the preset filters in this order: one per group, the two type filters, then one per
	 * distinct source and one per distinct target. An entry named with an empty string is placed
	 * between sections, and the source and target sections get one only when they are not empty.
	 */
	private List<DatatableFilter> buildFilters() {
		List<DatatableFilter> filters = new ArrayList<DatatableFilter>();
		List<String> groups = getFolderNames();
		for (String group : groups) {
			var f = new DatatableFilter().setName("Group: " + group);
			f.setItems(
					Dtils.listOf(new DatatableFilterItem("Group", FilterOperator.equals, group)));
			filters.add(f);
		}

		filters.add(new DatatableFilter().setName(""));

		var f = new DatatableFilter().setName("Type: Retrieve");
		f.setItems(Dtils.listOf(new DatatableFilterItem("type", FilterOperator.equals, "retrieve")));
		filters.add(f);

		var f2 = new DatatableFilter().setName("Type: Deploy");
		f2.setItems(Dtils.listOf(new DatatableFilterItem("type", FilterOperator.equals, "deploy")));
		filters.add(f2);

		// Empty sources are turned into null and removed, then duplicates are removed and the rest
		// sorted, so each source appears once in alphabetical order.
		List<String> sources = deploymentController.listDeployments().stream()
				.map(j -> Dtils.nullIfEmpty(j.getSource())).filter(Objects::nonNull).distinct().sorted()
				.collect(Collectors.toList());
		if (!sources.isEmpty())
			filters.add(new DatatableFilter().setName(""));
		
		for (String source : sources) {
			var f4 = new DatatableFilter().setName("Source: " + source);
			f4.setItems(Dtils.listOf(new DatatableFilterItem("Source", FilterOperator.equals, source)));
			filters.add(f4);
		}

		List<String> targets = deploymentController.listDeployments().stream()
				.map(j -> Dtils.nullIfEmpty(j.getTarget())).filter(Objects::nonNull).distinct().sorted()
				.collect(Collectors.toList());
		if (!targets.isEmpty())
			filters.add(new DatatableFilter().setName(""));
		
		for (String target : targets) {
			var f4 = new DatatableFilter().setName("Target: " + target);
			f4.setItems(Dtils.listOf(new DatatableFilterItem("Target", FilterOperator.equals, target)));
			filters.add(f4);
		}
		
		
		return filters;

	}

	/**
	 * Makes the service reload its deployments, then rebuilds both tables from the reloaded list.
	 */
	private void syncDeployments() {
		deploymentController.reloadDeployments();
		refreshAll();
	}

	/**
	 * Passing a null deployment opens the dialog for a new one; it is saved only when open returns
	 * zero.
	 */
	private void createDeployment() {
		var wizard = new DeploymentDialog(UiUtils.getModalShell(), null, getFolderNames(), null);
		if (!UiUtils.isZero(wizard.open()))
			return;
		var deployment = wizard.getDeployment();
		deploymentController.saveDeployment(deployment);
	}

	/**
	 * Distinct, sorted group names of all deployments, used both by the dialogs and by the group
	 * filters.
	 */
	private List<String> getFolderNames() {
		return deploymentController.listDeployments().stream().map(i -> i.getFolderOrDefault()).filter(Objects::nonNull)
				.distinct().sorted().collect(Collectors.toList());
	}

	/**
	 * Replaces trackedIds with the ids of the selected Deployment rows before loading, so run
	 * events arriving afterwards are checked against the new selection; the runs are then shown
	 * newest start time first.
	 */
	private void refreshRuns() {
		trackedIds = Dtils.mapValues(getSelectedDeployments(), DeploymentBase::getId);
		runTable.setItems(deploymentController.listRunsForIds(trackedIds).stream()
				.sorted(TypeUtils.compareReverse(r -> r.getStartTime()))
				.collect(Collectors.toList()));
	}
}
