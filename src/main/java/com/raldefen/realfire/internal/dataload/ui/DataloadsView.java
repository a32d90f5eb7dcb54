/*
 * Shows dataloads in three linked tables: dataloads at top left, the selected dataload's steps at
 * top right, and its runs below, with a toolbar above for search, new, edit, delete and run. The
 * runs table follows selectedDataloadId, while the steps table reads the current row of the
 * dataloads table. Event-bus handlers reload these tables on the UI thread and are unsubscribed in
 * dispose. Outside the enterprise edition only a notice panel is built, and no table, toolbar or
 * subscription exists.
 */
package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DataloadsView extends MarginDisposableComposite {

    private DataloadService dataloadManager = DataloadService.instance;
    /**
     * Holds each subscription made in the constructor, so dispose can drop them together.
     */
    private EventSubscriptions eventBus = new EventSubscriptions();

    /**
     * Id of the dataload whose runs are listed. It is set by showDataload and
     * onDataloadRowsLoaded, and while it is null refreshRuns empties the runs table.
     */
    private String selectedDataloadId;

    private DatatableViewer<DataloadRun> runTable;

    private DatatableViewer<Dataload> dataloadTable;
    private DatatableViewer<DataloadStep> stepTable;

    private ActionToolBar toolbar;

    public DataloadsView(Composite parent) {
        super(parent, SWT.NONE);

        // Returning here leaves all table fields null and makes no subscriptions, so the handlers
        // below never run for this panel.
        if (!LicenseGuard.instance.isEnterpriseEdition()) {
            new TitledPanel(this, "Dataloads feature is available in Enterprise edition");
            return;
        }

        createToolbar(this);

        SashForm mainForm = new SashForm(this, SWT.NONE);
        mainForm.setLayoutData(UiUtils.createFillGridData());
        mainForm.setOrientation(SWT.VERTICAL);

        SashForm jobForm = new SashForm(mainForm, SWT.NONE);
        jobForm.setOrientation(SWT.HORIZONTAL);
        jobForm.setLayoutData(UiUtils.createFillGridData());

        createJobsTable(jobForm);
        createStepsTable(jobForm);
        createRunsTable(mainForm);

        // The height is split about two thirds to one third between the dataload/steps row and the
        // runs table, and the upper row 3:1 between dataloads and steps.
        mainForm.setWeights(new int[] { 255, 123 });
        jobForm.setWeights(new int[] { 300, 100 });

        dataloadTable.setItems(dataloadManager.getDataloads());

        // Called directly with no event to select the first dataload when nothing is selected yet.
        restoreSelection((Event2)null);

        // Adding a dataload and bulk updates share one handler that reloads the whole list; single
        // updates and deletions have their own handlers.
        this.eventBus.subscribe(EventType.Dataload_Added, this::onDataloadsChanged);
        this.eventBus.subscribe(EventType.Dataloads_Updated, this::onDataloadsChanged);
        this.eventBus.subscribe(EventType.Dataload_Updated, this::onDataloadUpdated);
        this.eventBus.subscribe(EventType.Dataload_Deleted, this::onDataloadDeleted);

        // Added and deleted runs share one handler, while updated runs refresh only when they
        // belong to the shown dataload.
        this.eventBus.subscribe(EventType.DataloadRun_Added, this::onRunAddedOrDeleted);
        this.eventBus.subscribe(EventType.DataloadRun_Updated, this::onRunUpdated);
        this.eventBus.subscribe(EventType.DataloadRun_Deleted, this::onRunAddedOrDeleted);
    }

    private void createToolbar(Composite parent) {
        toolbar = new ActionToolBar(parent);
        toolbar.addDataSearch(s -> dataloadTable.setFilterText(s));
        toolbar.addSeparator();
        toolbar.addNewItem("New", "Create new Dataload", () -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewDataload"));
        // The edit button opens the first selected dataload in the editor.
        toolbar.addEditItem(this::openRunsForSelection);
        // The delete button deletes all selected dataloads.
        toolbar.addDeleteItem(this::openJobsForSelection);
        toolbar.addSeparator();
        // The run button starts the selected dataload directly, without opening the editor.
        toolbar.addRunItem(() -> openSelectedDataload());
        toolbar.addSeparator();
        toolbar.addBlankStatusLabel();
    }

    /**
     * Shows a status error instead of running when no row is selected.
     */
    private void openSelectedDataload() {
        Dataload dataload = dataloadTable.getSelectedItem();
        if (dataload == null) {
            UiUtils.showStatusError2("Please select a dataload and try again");
            return;
        }

        dataloadManager.run(dataload);
    }

    @Override
    public void dispose() {
        // Subscriptions are dropped first, so no new events are handled once the widgets are gone;
        // handlers already queued still check for disposal.
        this.eventBus.unsubscribe();
        super.dispose();
    }

    private void createStepsTable(SashForm sash) {
        DisposableComposite container = new DisposableComposite(sash, SWT.NONE);
        Label title = new Label(container, SWT.NONE);
        title.setText("Selected Dataload Steps");

        DatatableConfig<DataloadStep> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName() + ".steps");
        config.setActionHandler(this::addMenuItems);
        config.setResizable(false);

        // The index is the one set by fillStepIndices in refreshSteps.
        config.addTextColumn("Step#", 50, step -> step.getIndex());
        config.addTextColumn("Step Name", 150, step -> step.getName());
        config.addTextColumn("Type", 75, step -> step.getType().getLabel());
        config.addBooleanColumn("Active", 50, step -> step.isActive());

        config.addTextColumn("Source", 400, this::stepSourceUrl);
        config.addTextColumn("Destination", 400, this::stepDestinationUrl);

        stepTable = new DatatableViewer<DataloadStep>(container, config);
    }

    /**
     * Gives null when the step has no input.
     */
    private String stepSourceUrl(DataloadStep step) {
        return step.getInput() == null ? null : step.getInput().getUrl();
    }

    private String stepDestinationUrl(DataloadStep step) {
        return step.getOutput() == null ? null : step.getOutput().getUrl();
    }

    /**
     * The id is stored before the runs refresh, because refreshRuns reads it rather than the table
     * selection.
     */
    private void showDataload(Dataload dataload) {
        selectedDataloadId = dataload.getId();
        dataloadTable.setSelectedItem(dataload);

        refreshRuns();
        refreshSteps();
    }

    private void onDataloadsChanged(Event2 event) {
        // Widget work is moved onto the UI thread through runOnUiThread.
        UiUtils.runOnUiThread(() -> {
            if (UiUtils.isDisposedOrNull(runTable))
                return;
            dataloadTable.setItems(dataloadManager.getDataloads());

            dataloadTable.refreshAll();
            runTable.refreshAll();

            // An event that carries a dataload selects it and reloads its runs and steps; without
            // data the current selection is kept.
            Dataload dataload = event.getData();
            if (dataload != null) {
                showDataload(dataload);
            }
        });
    }

    private void onDataloadDeleted(Event2 event) {
        UiUtils.runOnUiThread(() -> {
            // Only events that carry data are acted on. Runs and steps are then refreshed for the
            // current id and selection.
            if (runTable.isDisposed() || !event.hasData())
                return;
            dataloadTable.setItems(dataloadManager.getDataloads());
            refreshRuns();
            refreshSteps();
        });
    }

    private void onDataloadUpdated(Event2 event) {
        UiUtils.runOnUiThread(() -> {
            if (runTable.isDisposed() || !event.hasData() || selectedDataload() == null)
                return;

            Dataload updated = event.getData();
            Dataload selected = selectedDataload();
            // Updates to any dataload other than the selected one are ignored, by comparing ids.
            if (!updated.getId().equals(selected.getId()))
                return;

            dataloadTable.setItems(DataloadService.instance.getDataloads());

            refreshRuns();
            refreshSteps();
        });
    }

    private void onRunUpdated(Event2 event) {
        UiUtils.runOnUiThread(() -> {
            if (runTable.isDisposed() || !event.hasData() || selectedDataloadId == null)
                return;

            DataloadRun dataloadRun = event.getData();
            // Only runs of the dataload whose runs are listed trigger a refresh.
            if (!dataloadRun.getDataload_id().equals(selectedDataloadId))
                return;
            refreshRuns();
        });
    }

    /**
     * Acts only when there are dataloads and no row is selected yet; for example, with dataloads A
     * and B and no selection, A is selected and runs and steps are refreshed.
     */
    private void restoreSelection(Event2 event) {
        if (dataloadTable.isDisposed())
            return;

        List<Dataload> dataloads = dataloadManager.getDataloads();
        if (dataloads.isEmpty() || dataloadTable.getSelectedItem() != null)
            return;

        dataloadTable.setSelectedItem(dataloads.get(0));
        // With a null event this only queues a runs refresh.
        onRunAddedOrDeleted(null);
        refreshSteps();
    }

    /**
     * Always refreshes runs. When the event carries a run, it also selects that run's dataload by
     * passing a new Dataload with only its id set.
     */
    private void onRunAddedOrDeleted(Event2 event) {
        UiUtils.runOnUiThread(() -> {
            refreshRuns();

            DataloadRun dataloadRun = event == null ? null : event.getData();
            if (dataloadRun != null) {
                refreshRuns();
                dataloadTable.setSelectedItem(new Dataload().setId(dataloadRun.getDataload_id()));
            }
        });

    }

    /**
     * Lists the runs of the dataload with selectedDataloadId in the service's sorted order, or
     * clears the table when no id is set.
     */
    private void refreshRuns() {
        if (runTable.isDisposed()) {
            return;
        }

        if (this.selectedDataloadId == null) {
            runTable.setItems((List<DataloadRun>) null);
        } else {
            this.runTable.setItems(dataloadManager.getSortedRuns(dataloadManager.findDataloadById(this.selectedDataloadId)));
        }
    }

    private void createJobsTable(SashForm sash) {

        DatatableConfig<Dataload> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName() + ".jobs");
        config.setActionHandler(this::addMenuItems);

        // The rows listener opens the first dataload for editing. The after-rows listener records
        // its id and refreshes runs and steps.
        config.setRowsListener(this::onDataloadsSelected);
        config.setAfterRowsListener(this::onDataloadRowsLoaded);
        config.setResizable(false);
        // The table's messages go to the toolbar's status label.
        config.setMessageSink(s -> toolbar.setStatusMessage(s));

        config.addTextColumn("Name", 200, dataload -> dataload.getName());
        config.addDatetimeColumn("Created At", 150, dataload -> dataload.getCreated_at());
        config.addNumberColumn("# of Steps", 75, dataload -> dataload.getSteps().size());

        config.addTextColumn("Step Type(s)", 100, this::stepTypeLabels);
        config.addTextColumn("Step Source(s)", 400, this::stepSourceUrls);
        config.addTextColumn("Step Destination(s)", 400, this::stepDestinationUrls);

        dataloadTable = new DatatableViewer<Dataload>(sash, config);
    }

    /**
     * Opens the first of the given dataloads for editing, or a new dataload when that entry is
     * null. An empty list does nothing.
     */
    private void onDataloadsSelected(List<Dataload> dataloads) {
        if (dataloads.isEmpty())
            return;

        Dataload dataload = dataloads.get(0);
        if (dataload != null) {
            dataloadManager.edit(dataload);
        } else {
            dataloadManager.newDataload();
        }
    }

    /**
     * Takes the first entry as the current dataload; for example, [A, B] sets the id to A's. A
     * null entry clears the id, which empties the runs table.
     */
    private void onDataloadRowsLoaded(List<Dataload> dataloads) {
        if (dataloads.isEmpty())
            return;

        Dataload dataload = dataloads.get(0);

        this.selectedDataloadId = dataload == null ? null : dataload.getId();

        refreshRuns();
        refreshSteps();
    }

    /**
     * Without a selected row this returns early, so the steps of the previously shown dataload
     * stay in the table.
     */
    private void refreshSteps() {
        Dataload dataload = selectedDataload();
        if (UiUtils.isDisposedOrNull(stepTable) || dataload == null) {
            return;
        }

        dataload.fillStepIndices();
        stepTable.setItems(dataload.getSteps());
    }

    /**
     * Joins the distinct type labels in step order; for example, steps labelled X, X, Y give "X,
     * Y".
     */
    private String stepTypeLabels(Dataload dataload) {
        if (dataload.getSteps() == null)
            return null;
        return dataload.getSteps().stream().map(s -> s.getType().getLabel()).distinct().collect(Collectors.joining(", "));
    }

    /**
     * Skips steps that have no input or no URL and drops duplicates in first-seen order. It
     * returns an empty string when no URL is found and null only when the step list is null.
     */
    private String stepSourceUrls(Dataload dataload) {
        if (dataload.getSteps() == null)
            return null;
        return dataload.getSteps().stream().map(s -> s.getInput() == null ? null : s.getInput().getUrl()).filter(s -> s != null).distinct()
                .collect(Collectors.joining(", "));
    }

    /**
     * Uses the same rules as stepSourceUrls, applied to step outputs.
     */
    private String stepDestinationUrls(Dataload dataload) {
        if (dataload.getSteps() == null)
            return null;
        return dataload.getSteps().stream().map(s -> s.getOutput() == null ? null : s.getOutput().getUrl()).filter(s -> s != null).distinct()
                .collect(Collectors.joining(", "));
    }

    /**
     * Shared by the dataload and step tables. It offers New only when no dataload row is selected,
     * and adds nothing otherwise.
     */
    private void addMenuItems(MenuBuilder menu) {
        if (dataloadTable.getSelectedItem() == null)
            menu.addAction(UiUtils.createAction("New", () -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewDataload")));
    }

    private void openRunsForSelection() {
        List<Dataload> dataloads = dataloadTable.getSelectedItems();
        if (!dataloads.isEmpty()) {
            dataloadManager.edit(dataloads.get(0));
        } else {
            UiUtils.showStatusError2("No dataloads are selected. Please select a dataload and try again.");
        }
    }

    private void openJobsForSelection() {
        List<Dataload> dataloads = dataloadTable.getSelectedItems();
        if (!dataloads.isEmpty())
            dataloadManager.deleteDataloads(dataloads);
        else
            UiUtils.showStatusError2("No dataloads are selected. Please select a dataload and try again.");
    }

    private void createRunsTable(SashForm mainForm) {
        DisposableComposite container = new DisposableComposite(mainForm, SWT.NONE);
        Label title = new Label(container, SWT.NONE);
        title.setText("Selected Dataload Runs");

        DatatableConfig<DataloadRun> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName() + ".runs");
        config.setRowsListener(this::onRunsSelected);
        config.setResizable(false);

        // Run numbers of zero or below are shown as empty.
        config.addNumberColumn("Run#", 50, run -> run.getRun_num() <= 0 ? null : run.getRun_num());
        config.addBooleanColumn("Dry Run", 50, run -> run.isDry_run());
        config.addTextColumnWithImage("Status", 200, run -> statusLabel(run), run -> ImageProvider.imageFor(run));
        config.addTextColumn("Message", 200, run -> run.getMessage());
        config.addTextColumn("Task", 200, run -> run.getTask());
        config.addTextColumn("Current Step", 200, this::currentStepLabel);
        config.addTextColumn("Completed %", 200, this::completedPercent);
        config.addNumberColumn("Total", 200, this::totalCount);
        config.addNumberColumn("Processed", 200, this::processedCount);
        config.addNumberColumn("Success", 200, this::successCount);
        config.addNumberColumn("Errors", 200, this::errorCount);
        config.addDatetimeColumn("Started At", 275, run -> run.getStarted_at());
        config.addTextColumn("Elapsed Time", 275, run -> elapsedTime(run));

        runTable = new DatatableViewer<DataloadRun>(container, config);
    }

    /**
     * For the first selected run, a run with neither messages nor files opens its run file;
     * otherwise both its messages and its files are shown.
     */
    private void onRunsSelected(List<DataloadRun> runs) {
        if (runs.isEmpty()) {
            return;
        }

        DataloadRun run = runs.get(0);
        if (dataloadManager.getRunMessages(run).isEmpty() && dataloadManager.getRunFiles(run).isEmpty())
            dataloadManager.openRunFile(run);
        else {
            dataloadManager.showRunMessages(run);
            dataloadManager.showRunFiles(run);
        }
    }

    private String currentStepLabel(DataloadRun run) {
        DataloadStep step = currentStep(run);
        return step == null ? null : "Step# " + step.getIndex() + " - " + step.getName();
    }

    /**
     * Looks up processing_step_index in the run's own dataload. A null or negative index, or a run
     * without a dataload, gives no step.
     */
    private DataloadStep currentStep(DataloadRun run) {
        if (run.getProcessing_step_index() == null || run.getProcessing_step_index() < 0) {
            return null;
        }

        if (run.getDataload() != null)
            return run.getDataload().getSteps().get(run.getProcessing_step_index());

        return null;
    }

    private Integer totalCount(DataloadRun run) {
        return sumStats(run, s -> s.getTotal());
    }

    private Integer errorCount(DataloadRun run) {
        return sumStats(run, s -> s.getErrors());
    }

    private Integer processedCount(DataloadRun run) {
        return sumStats(run, s -> s.getDone());
    }

    private Integer successCount(DataloadRun run) {
        return sumStats(run, s -> s.getSuccess());
    }

    /**
     * For example, 250 processed of 1000 total gives 25 before rounding to two decimals and adding
     * a percent sign. A total of zero or less, or a missing count, gives null, so there is no
     * division by zero.
     */
    private String completedPercent(DataloadRun run) {
        Integer processed = processedCount(run);
        Integer total = totalCount(run);

        if (processed != null && processed >= 0 && total != null && total > 0) {
            return Dtils.roundToScale(processed / total.doubleValue() * 100, 2) + "%";
        }
        return null;
    }

    /**
     * Adds the chosen counter over the run's steps, skipping steps without stats, null counters
     * and negative values; counters 10, null, -1 and 5 sum to 15. It returns null only when there
     * is no dataload or step list, and 0 when no step contributes.
     */
    private Integer sumStats(DataloadRun run, Function<ProcessingStats, Integer> func) {
        if (run.getDataload() == null || run.getDataload().getSteps() == null)
            return null;

        int sum = 0;
        for (DataloadStep step : run.getDataload().getSteps()) {
            if (step.getStats() != null && func.apply(step.getStats()) != null) {
                int value = func.apply(step.getStats());
                if (value >= 0)
                    sum += value;
            }
        }
        return sum;
    }

    private String statusLabel(DataloadRun run) {
        return run.getStatus().getLabel();
    }

    // A running load is measured up to now, a finished one up to its completion time
    private String elapsedTime(DataloadRun run) {
        if (run.getStatus() == RunStatus.processing)
            return UiUtils.formatDuration(Duration.between(run.getStarted_at(), ZonedDateTime.now()));

        // A run that is not processing and has no completion time shows no elapsed time.
        if (run.getCompleted_at() == null)
            return null;

        return UiUtils.formatDuration(Duration.between(run.getStarted_at(), run.getCompleted_at()));
    }

    @Override
    protected void checkSubclass() {
        // let it be empty
    }

    @Override
    public boolean setFocus() {
        return true;
    }

    /**
     * Steps refresh and update handling read this row, whereas runs follow selectedDataloadId.
     */
    public Dataload selectedDataload() {
        return dataloadTable.getSelectedItem();
    }

}
