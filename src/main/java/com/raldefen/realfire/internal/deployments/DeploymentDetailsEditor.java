/*
 * Panel that shows one Salesforce deployment as four tabs: overview, components, tests and
 * coverage. In one mode a DeploymentRun is supplied: that run is shown and refreshed whenever a
 * DeploymentRun_Updated event with the same run id arrives. In the other mode no run is supplied:
 * the toolbar offers an id field, and the deployment is fetched from the org for the id the user
 * enters. refresh is the shared entry point for both modes. It sets the title through the
 * callback, then either shows the supplied run or fetches one in the background. showRun builds
 * the tabs on first use and afterwards only pushes the new run into them.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.LabelledPanel;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;

public class DeploymentDetailsEditor extends ConnectionPanel {

    /**
     * Connection used for remote lookup, cancel and opening Salesforce pages. When none is passed,
     * it falls back to the connection named in the run's deployment target.
     */
    private SalesforceConnection deploymentConnection;
    private ActionToolBar toolBar;
    /**
     * Salesforce id to fetch in lookup mode; openFromInput replaces it.
     */
    private String deploymentId;
    private Refresher progressService = new Refresher();

    private MarginDisposableComposite messageArea;
    /**
     * In lookup mode this field is reassigned on the background thread with each fetched run.
     */
    DeploymentRun deploymentRun;

    /**
     * True only when a run was supplied to the constructor, and it never changes. A fetched run
     * therefore keeps the editor in lookup mode, and each refresh fetches again.
     */
    private boolean hasRun;
    /**
     * Built during field initialisation with this editor. It is scheduled only in lookup mode and
     * cancelled in dispose.
     */
    private Job refreshJob = new StatusPollJob( this, "Deployment Details Refresh Job");

    ContentTabFolder sectionPane;
    private DeploymentSummaryPanel overviewTab;
    private ComponentsResultPanel componentsTab;
    private DeployTestsPanel testsTab;
    private CoveragesResultPanel coverageTab;

    private Consumer<String> titleCallback;

    public DeploymentDetailsEditor(Composite parent, SalesforceConnection connection, DeploymentRun deploymentRun,
                                   Consumer<String> titleCallback) {
        super(parent, connection);
        this.titleCallback = titleCallback;
        // With a null connection the run must be non-null, because its deployment target is read
        // to look up the connection by name.
        this.deploymentConnection = connection != null ? connection
                : ConnectionService.instance.findConnectionByName(Url.getSfdcConnectionName(deploymentRun.getDeployment()
                .getTarget()));

        this.deploymentRun = deploymentRun;
        this.deploymentId = deploymentRun == null ? null : deploymentRun.getSfdcDeploymentId();
        this.hasRun = deploymentRun != null;

        // buildToolBar reads deploymentRun to decide which items to add, so the run has to be
        // assigned before this call.
        buildToolBar();

        messageArea = new MarginDisposableComposite(this);

        if (hasRun) {
            // onRunUpdated filters these events by run id before refreshing.
            eventBus.subscribe(EventType.DeploymentRun_Updated, e -> onRunUpdated((DeploymentRun) e.getData()));
            refresh();
        } else {
            // No fetch happens here; the prompt stays until the user enters an id.
            refreshJob.schedule();
            new LabelledPanel(messageArea,
                    "Enter Deployment Id from Salesforce Deployment Status page and press enter.");
        }
    }

    /**
     * Ignores events without a run, or for a different run id, so each open editor refreshes only
     * for its own run. The refresh is posted to the UI thread because it touches widgets.
     */
    private void onRunUpdated(DeploymentRun deploymentRun) {
        if(this.deploymentRun != null && deploymentRun != null) {
            if (this.deploymentRun.getId().equals(deploymentRun.getId())) {
                UiUtils.runOnUiThread(() -> {
                    refresh();
                });
            }
        }
        
    }

    @Override
    public void dispose() {
        // Cancels the polling job first so it does not keep running for a disposed editor.
        refreshJob.cancel();
        super.dispose();
    }

    private void buildToolBar() {
        toolBar = new ActionToolBar(this);

        toolBar.addReloadItem(() -> refresh());
        
        // The id field and the View button exist only in lookup mode; both pass the field text to
        // openFromInput.
        if (deploymentRun == null) {
            toolBar.addSeparator();

            toolBar.addTextField("id", "Enter Deployment Id", "Enter deployment Id", 200, null)
                    .addKeyListener(UiUtils.createKeyListener(e -> {
                if (UiUtils.isEnterKey(e)) {
                    openFromInput(toolBar.getText("id"));
                }
            }));
            toolBar.addIconItem("execute.gif", "View", "View details of specified Deployment Id",
                    () -> openFromInput(toolBar.getText("id")));
        }
        
        toolBar.addSeparator();

        // The menu callback reads the deploymentRun field itself, not a value captured when the
        // toolbar was built.
        toolBar.addMenuItem("Actions", "thread_view.gif", (Runnable) null, menu -> {
            // Cancel is offered only for a run that has a Salesforce id and whose status is not
            // finished.
            if(deploymentRun != null && deploymentRun.getSfdcDeploymentId() != null && !deploymentRun.getStatus().isFinished()) {
                menu.addItem("Cancel Deployment", () -> cancelDeployment());  
                menu.addSeparator();
            }
            
            menu.addSubmenu("Open Salesforce UI", null, (subMenu) -> {
                if (deploymentRun != null) {
                    subMenu.addItem("Deployment Page", () -> deploymentConnection.openDeploymentDetails(deploymentRun.getSfdcDeploymentId()));
                }
                subMenu.addItem("Deployments Page", () -> deploymentConnection.openDeploymentMonitor());
            });
            menu.addItem("Run Config File", () -> writeRunConfig());

        });


        toolBar.addSeparator();
        toolBar.layout();
    }

    private void cancelDeployment() {
        if(!UiUtils.askQuestion("Cancel Deployment?", "Are you sure you want to cancel the Deployment?")) {
            return;
        }

        // Runs as a background job. After a direct Metadata API cancel, the refresh is posted back
        // to the UI thread because it updates widgets.
        UiUtils.createJob("Cancelling Deployment...", false, (monitor)-> {
            // Without a connection, the run is cancelled through DeploymentService. With one, the
            // Metadata API cancel is sent for the run's Salesforce id.
            if(deploymentConnection == null) {
                DeploymentService.INSTANCE.cancelRun(deploymentRun, monitor);
            } else {
                deploymentConnection.getMetadataManager().cancelDeploy(deploymentRun.getSfdcDeploymentId());
                UiUtils.runOnUiThread(() -> {
                    refresh();
                });
            }
        });
    }

    /**
     * Does nothing until a run exists. A supplied run opens its run folder from DeploymentService.
     * A fetched run is serialised to a temporary .json file whose name starts with deployment-run-
     * and its Salesforce id, and that file is opened.
     */
    private void writeRunConfig() {
        if (deploymentRun == null)
            return;

        if (hasRun) {
            File file = DeploymentService.INSTANCE.getRunFolder(deploymentRun);
            UiUtils.openFile(file.getAbsolutePath());
        } else {
            File file = JsonMapper.INSTANCE.writeFile(
                    Dtils.createTempFile("deployment-run-" + deploymentRun.getSfdcDeploymentId(), ".json"), deploymentRun);
            UiUtils.openFile(file.getAbsolutePath());
        }
    }

    /**
     * Accepts a bare id or any text containing ids, such as a copied page address, and uses only
     * the first id extracted. Blank input shows an error, and input with no id shows a status
     * message; neither changes deploymentId.
     */
    private void openFromInput(String input) {
        if (Dtils.isBlank(input)) {
            toolBar.showError("Please specify a valid Deployment Id Url");
            return;
        }
        List<String> ids = UiUtils.extractSalesforceIds(input);
        if (ids.isEmpty()) {
            toolBar.setStatusMessage("Please specify a valid Deployment Id or Url");
            return;
        }

        deploymentId = ids.get(0);
        refresh();
    }

    /**
     * Called from the constructor, the reload button, run-update events, cancel and openFromInput.
     */
    final void refresh() {
        if (titleCallback != null) {
            // The title reads "Deployment Details - name (sfdcId)" for a supplied run, or
            // "Deployment Details - id" in lookup mode, where id is still null before any input.
            if (hasRun) {
                titleCallback.accept("Deployment Details - " + deploymentRun.getDeployment()
                        .getName() + " (" + Dtils.emptyIfNull(deploymentRun.getSfdcDeploymentId()) + ")");

            } else {
                titleCallback.accept("Deployment Details - " + deploymentId);
            }
        }

        if (hasRun) {
            showRun(deploymentRun);
        } else {
            // The fetch runs as a background task, and every widget change inside it is posted to
            // the UI thread.
            progressService.run(this, "Fetching Deployment Details...", (monitor) -> {

                try {

                    deploymentRun = DeploymentService.INSTANCE.attachRemoteDeployment(deploymentConnection, deploymentId, monitor);
                    // Whatever Deployment the fetched run carries is replaced with a new one of
                    // type deploy before display.
                    deploymentRun.setDeployment(new Deployment().setType(DeploymentType.deploy));

                    UiUtils.runOnUiThread(() -> {
                        showRun(deploymentRun);
                    });
                } catch (Exception ex) {
                    UiUtils.runOnUiThread(() -> {
                        // Clears the earlier prompt, tabs or error so the new error panel takes
                        // their place.
                        UiUtils.disposeChildren(messageArea);

                        String message = "Error fetching deployment details. " + ex.getMessage();
                        // Hints are appended when the error text contains these Salesforce error
                        // codes. For example, "Error fetching deployment details.
                        // INVALID_ID_FIELD: ..." gets the Change Set note.
                        if(message.contains("INVALID_CROSS_REFERENCE_KEY")) {
                            message += ". Check to make sure you have entered Deployment Id which belongs to ["+deploymentConnection.getName()+"] connection.";
                        }
                        if(message.contains("INVALID_ID_FIELD")) {
                            message += ". If deployment is a Change Set the details cannot be viewed here. This only supports Deployments initiated by Metadata API.";
                        }
                        new TitledPanel(messageArea, message);
                    });

                }

            });
        }
    }

    private void showRun(DeploymentRun deploymentRun) {

        // The first call disposes the prompt or error panel and builds the four tabs in the
        // message area. Later calls keep the tabs and only pass the new run to each.
        if (sectionPane == null || coverageTab == null) {

            UiUtils.disposeChildren(messageArea);

            sectionPane = new ContentTabFolder(messageArea);
            sectionPane.addTab("Overview", "det_pane_under.gif", overviewTab = new DeploymentSummaryPanel(sectionPane, deploymentRun));
            sectionPane.addTab("Components", "metadata_comp.png", componentsTab = new ComponentsResultPanel(sectionPane, deploymentRun));
            sectionPane.addTab("Tests", "script.png", testsTab = new DeployTestsPanel(sectionPane, deploymentRun));
            sectionPane.addTab("Coverage", "det_pane_under.gif", coverageTab = new CoveragesResultPanel(sectionPane, deploymentRun));

            sectionPane.selectTab("Overview");

        } else {
            overviewTab.setDeploymentRun(deploymentRun);
            componentsTab.setDeploymentRun(deploymentRun);
            testsTab.setDeploymentRun(deploymentRun);
            coverageTab.setDeploymentRun(deploymentRun);
        }

        // Layout is redone because children were added or their content changed.
        messageArea.layout();
    }
}
