/*
 * Manages field data analysis jobs and shows their results in linked, cascading views. Choosing a
 * job loads its runs from FieldDataAnalysisService and selects the first one. That run's per-field
 * statistics fill the fields table, and choosing a field rebuilds a values table showing counts
 * per value and per record type. Toolbar and menu actions call the service and then reload or
 * refresh the tables. Background run progress arrives through the FieldAnalysisRun_Updated and
 * FieldAnalysisRun_UpdatedFinal event subscriptions and is applied on the UI thread.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.HintLabel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisField;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisRun;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisStatus;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FieldDataAnalysisPanel extends MarginDisposableComposite {

    /**
     * Shared singleton; it also holds the per-connection job cache, so this panel and the service
     * work on the same job list instances.
     */
    private FieldDataAnalysisService analysisService = FieldDataAnalysisService.INSTANCE;

    private DatatableViewer<FieldDataAnalysisJob> jobsTable;
    private DatatableViewer<FieldDataAnalysisRun> runsTable;
    private DatatableViewer<FieldDataAnalysisField> fieldsTable;

    private SalesforceConnection connection;
    private ActionToolBar toolbar;
    private List<FieldDataAnalysisJob> jobs;
    /**
     * Set when a run with fields is selected; it is not cleared when the selection becomes empty.
     */
    private FieldDataAnalysisRun selectedRun;
    private FieldDataAnalysisField selectedField;
    /**
     * Metadata for selectedField, looked up from the connection's object details; picklist checks
     * in the values table read it.
     */
    private SobjectField selectedSobjectField;
    private DatatableViewer<String> valuesTable;
    private Composite valuesPanel;
    private FieldDataAnalysisJob selectedJob;

    /**
     * When the license check fails, only a notice panel is built, so the toolbar, tables and event
     * subscriptions are never created. The toolbar must be created before buildLayout, because the
     * jobs table's message sink writes to it.
     */
    public FieldDataAnalysisPanel(Composite parent, SalesforceConnection connection) {
        super(parent, SWT.NONE);

        this.connection = connection;

        if(! LicenseGuard.instance.isQueryEditorEnabled()) {
            new TitledPanel(this, "Field Data Analysis feature is available in Enterprise edition");
            return;
        }

        createToolbar(this);

        buildLayout();

        subscriptions.subscribe(EventType.FieldAnalysisRun_Updated, this::onRunUpdated);
        subscriptions.subscribe(EventType.FieldAnalysisRun_UpdatedFinal, this::onRunUpdatedFinal);
    }

    private void createToolbar(Composite parent) {
        toolbar = new ActionToolBar(parent);

        toolbar.addDefaultSearch(text -> jobsTable.setFilterText(text));

        toolbar.addSeparator();

        toolbar.addNewRecordItem(() -> newJob());
        toolbar.addEditItem(() -> editJob());
        toolbar.addCloneItem(() -> duplicateJob());
        toolbar.addDeleteItem(() -> deleteSelectedJobs());

        toolbar.addSeparator();

        toolbar.addExecuteItem("Analyze", "Run analysis of selected Job", () -> analyzeSelectedJob());

        toolbar.addSeparator();

        toolbar.addBlankStatusLabel();
    }

    /**
     * Needs exactly one selected job. The deep clone is added at the front of the cached list, so
     * reloadJobs, which selects the first job, ends with the copy selected.
     */
    private void duplicateJob() {
        if(! jobsTable.hasSelection()) {
            toolbar.showError("Please select a Job and try again.");
            return;
        }

        if(jobsTable.getSelectedItems().size() > 1) {
            toolbar.showError("Please select one Job and try again.");
            return;
        }

        FieldDataAnalysisJob job = jobsTable.getSelectedItem().deepClone();

        analysisService.addJob(connection, job);

        reloadJobs();
    }

    /**
     * Deletes every selected job after the user confirms, then reloads; the first remaining job
     * becomes selected.
     */
    private void deleteSelectedJobs() {
        if(! jobsTable.hasSelection()) {
            toolbar.showError("Please select one or more Jobs and try again.");
            return;
        }

        if(! UiUtils.askQuestion("Delete Jobs?", "Are you sure you want to delete selected " + jobsTable.getSelectedItems().size() + " Field Data Analysis Jobs?"))
            return;

        analysisService.deleteJobs(connection, jobsTable.getSelectedItems());

        reloadJobs();
    }

    /**
     * The dialog result is used only when open() returns zero; any other result returns with no
     * refresh and no save. All cached jobs are written after the edit, not just the one that
     * changed.
     */
    private void editJob() {
        if(! jobsTable.hasSelection()) {
            toolbar.showError("Please select a Job and try again.");
            return;
        }

        if(jobsTable.getSelectedItems().size() > 1) {
            toolbar.showError("Please select one Job and try again.");
            return;
        }

        FieldDataAnalysisJobDialog jobDialog = new FieldDataAnalysisJobDialog(UiUtils.getModalShell(), connection, jobsTable.getSelectedItem());

        if (! UiUtils.isZero(jobDialog.open()))
            return;

        FieldDataAnalysisJob job = jobDialog.getJob();

        jobsTable.refreshItem(job);

        persistJobs();
    }

    /**
     * A null job tells the dialog to create a new job. On success the job is inserted at index 0
     * and then selected by reloadJobs.
     */
    private void newJob() {

        FieldDataAnalysisJobDialog jobDialog = new FieldDataAnalysisJobDialog(UiUtils.getModalShell(), connection, null);

        if (! UiUtils.isZero(jobDialog.open()))
            return;

        FieldDataAnalysisJob job = jobDialog.getJob();

        analysisService.addJob(connection, job);

        reloadJobs();
    }

    /**
     * Jobs and runs sit side by side above the fields and values area.
     */
    public void buildLayout() {

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        SashForm jobAndRunsSash = new SashForm(sash, SWT.NONE);
        createJobsPanel(jobAndRunsSash);
        createRunsPanel(jobAndRunsSash);
        // Jobs get 75 parts of the width and runs get 25.
        jobAndRunsSash.setWeights(new int[] {75, 25});

        createFieldsPanel(sash);
        // The second weight is 207, so the upper area gets 80/287 (about 28%) of the height and
        // the fields area about 72%.
        sash.setWeights(new int[] {80, 20 + 155 + 32});

        reloadJobs();
    }

    /**
     * Intermediate progress event. It refreshes the run's row and the currently selected job's
     * row. The run is re-selected only if it is still the selected run and has fewer than 1000
     * fields; larger runs are left alone until the final event.
     */
    private void onRunUpdated(Event2 event) {
        FieldDataAnalysisRun run = (FieldDataAnalysisRun) event.getData();

        if (run == null)
            return;

        UiUtils.runOnUiThread( () -> {
            runsTable.refreshItem(run);
            jobsTable.refreshItem(jobsTable.getSelectedItem());

            if(run.getFields().size() < 1000 && run.equals(runsTable.getSelectedItem())) {
                runsTable.setSelectedItem(run);
            }
        });
    }

    /**
     * Final event: the same refresh as onRunUpdated, but it re-selects the run whatever its field
     * count.
     */
    private void onRunUpdatedFinal(Event2 event) {
        FieldDataAnalysisRun run = (FieldDataAnalysisRun) event.getData();

        if (run == null)
            return;

        UiUtils.runOnUiThread( () -> {
            runsTable.refreshItem(run);
            jobsTable.refreshItem(jobsTable.getSelectedItem());

            if(run.equals(runsTable.getSelectedItem())) {
                runsTable.setSelectedItem(run);
            }
        });
    }

    /**
     * Only the first selected job is used when several are selected. Runs are read again from disk
     * on every call and the first one is auto-selected, or null when the job has none.
     */
    private void onJobSelectionChanged(List<FieldDataAnalysisJob> jobs) {
        if(jobs == null || jobs.isEmpty()) {
            // The cast picks the List overload of setItems for a null argument, which empties the
            // table.
            runsTable.setItems((List<FieldDataAnalysisRun>)null);
            runsTable.clearSelection();
            selectedJob = null;
            return;
        }

        selectedJob = jobs.get(0);

        List<FieldDataAnalysisRun> runs = analysisService.getRuns(connection, selectedJob.getId());

        runsTable.setItems(runs);

        runsTable.setSelectedItem(Dtils.firstOrNull(runs));
    }

    /**
     * An empty selection, or a run with no fields, empties the fields table. Otherwise the table
     * is first set to null and then given the run's fields, so it is reset before each load. The
     * body runs inside Dtils.runQuietly.
     */
    private void onRunSelectionChanged(List<FieldDataAnalysisRun> runs) {
        Dtils.runQuietly( () -> {
            if(runs == null || runs.isEmpty() || runs.get(0).getFields().isEmpty()) {
                fieldsTable.setItems((List<FieldDataAnalysisField>) null);
                fieldsTable.clearSelection();
                return;
            }

            selectedRun = runs.get(0);

            fieldsTable.setItems((List<FieldDataAnalysisField>) null);
            fieldsTable.setItems(selectedRun.getFields());
        });
    }

    /**
     * Reads through the service cache, so after addJob or deleteJobs this shows the updated list
     * without touching disk.
     */
    private void reloadJobs() {
        jobs = analysisService.getJobs(connection);
        jobsTable.setItems(jobs);
        jobsTable.setSelectedItem(Dtils.firstOrNull(jobs));
    }

    /**
     * The after-rows listener drives loading of runs, while the rows listener opens the edit
     * dialog. Search and status messages go through the main toolbar.
     */
    private void createJobsPanel(SashForm parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(UiUtils.createGridLayout(1, 0, 0));

        new Label(panel, SWT.NONE).setText("Jobs");

        DatatableConfig<FieldDataAnalysisJob> config = new DatatableConfig<>();
        config.setResizable(false);
        config.setName(getClass().getCanonicalName() + ".jobs");
        config.setActionHandler(this::addJobsMenu);
        config.setAfterRowsListener(this::onJobSelectionChanged);
        config.setRowsListener(jobs -> editJob());
        config.setMessageSink(text -> toolbar.setStatusMessage(text));
        config.setItemLabel("Jobs");
        config.addColumn("Name", ColumnType.text, 150, job -> job.getName());
        // Shows nothing for a job with no sobjects; otherwise the count followed by the
        // collection's string form.
        config.addColumn("Sobjects", ColumnType.text, 200, job -> job.getSobjects().size() <= 0 ? null : "" + job.getSobjects().size() + " Objects " + job.getSobjects());
        config.addColumn("Fields", ColumnType.text, 200, job -> job.getFields().size() <= 0 ? null : "" + job.getFields().size() + " Fields " + job.getFields());
        config.addColumn("Soql Suffix", ColumnType.text, 500, job -> job.getSoqlSuffix());

        jobsTable = new DatatableViewer<>(panel, config);
        jobsTable.setLayoutData(UiUtils.createFillGridData());
    }

    /**
     * The runs table has no message sink or search. Its context menu is built by addRunsMenu from
     * the current selection.
     */
    private void createRunsPanel(SashForm parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(UiUtils.createGridLayout(1, 0, 0));

        new Label(panel, SWT.NONE).setText("Runs");

        DatatableConfig<FieldDataAnalysisRun> config = new DatatableConfig<>();
        config.setResizable(false);
        config.setName(getClass().getCanonicalName() + ".runs");
        config.setAfterRowsListener(runs -> onRunSelectionChanged(runs));
        config.setActionHandler(this::addRunsMenu);
        config.addColumn("Status", ColumnType.text, 100, run -> run.getStatus().getUILabel());
        config.addColumn("Records Analyzed", ColumnType.number, 100, run -> run.getRecordsAnalyzed());
        config.addColumn("Started At", ColumnType.datetime, 200, run -> run.getStartedAt());
        config.addColumn("Completed At", ColumnType.datetime, 200, run -> run.getCompletedAt());
        config.addColumn("Messages", ColumnType.text, 500, run -> run.getMessages());

        runsTable = new DatatableViewer<>(panel, config);
        runsTable.setLayoutData(UiUtils.createFillGridData());
    }

    /**
     * Builds a horizontal sash with the fields table on the left and valuesPanel on the right.
     * valuesPanel must exist before showNoFieldSelected runs, because that method disposes its
     * children.
     */
    private void createFieldsPanel(SashForm parent) {
        GridSashForm sash = new GridSashForm(parent, SWT.HORIZONTAL);

        MarginDisposableComposite panel = new MarginDisposableComposite(sash, SWT.NONE);

        new Label(panel, SWT.NONE).setText("Fields");

        // This local toolbar shadows the field, so the fields table's search and status messages
        // go to this toolbar, not the main one.
        ActionToolBar toolbar = new ActionToolBar(panel);
        toolbar.addDataSearch(text -> fieldsTable.setFilterText(text));
        toolbar.addSeparator();
        toolbar.addBlankStatusLabel();

        DatatableConfig<FieldDataAnalysisField> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName() + ".fields");
        config.setItemLabel("Fields");
        config.setMessageSink(text -> toolbar.setStatusMessage(text));
        config.setAfterRowsListener(fields -> onFieldSelectionChanged(fields));

        config.setResizable(false);
        config.setAutoSize(true);
        config.addColumn("Object", ColumnType.text, 150, field -> field.getSobjectLabel() + " (" + field.getSobjectName() + ")");
        config.addColumn("Field", ColumnType.text, 225, field -> field.getFieldLabel() + " (" + field.getFieldName() + ")");
        config.addColumn("Type", ColumnType.text, 100, field -> field.getFieldType());
        config.addColumn("Analyzed", ColumnType.number, 75, field -> field.getAnalyzedCount());
        config.addColumn("Populated", ColumnType.number, 75, field -> field.getPopulatedCount());
        config.addColumn("Default", ColumnType.number, 75, field -> field.getDefaultCount());
        config.addColumn("Distinct", ColumnType.number, 75, field -> field.getDistinctCount());
        // The three percent columns divide by the analyzed count through percentOf, which returns
        // 0 when nothing was analyzed.
        config.addColumn("Populated %", ColumnType.percent, 75, field -> percentOf(field.getAnalyzedCount(), field.getPopulatedCount()));
        config.addColumn("Default %", ColumnType.percent, 75, field -> percentOf(field.getAnalyzedCount(), field.getDefaultCount()));
        config.addColumn("Distinct %", ColumnType.percent, 75, field -> percentOf(field.getAnalyzedCount(), field.getDistinctCount()));
        config.addColumn("Min Length", ColumnType.number, 100, field -> field.getMinLength());
        config.addColumn("Max Length", ColumnType.number, 100, field -> field.getMaxLength());
        config.addColumn("Min Value", ColumnType.number, 100, field -> field.getMinValue());
        config.addColumn("Max Value", ColumnType.number, 100, field -> field.getMaxValue());
        config.addColumn("Earliest", ColumnType.datetime, 200, field -> field.getEarliestValue());
        config.addColumn("Latest", ColumnType.datetime, 200, field -> field.getLatestValue());

        config.addColumn("First Record Date", ColumnType.datetime, 200, field -> field.getFirstCreated());
        config.addColumn("Last Record Date", ColumnType.datetime, 200, field -> field.getLastCreated());

        config.addColumn("Field Created By", ColumnType.text, 100, field -> field.getFieldCreatedBy());
        config.addColumn("Field Created Date", ColumnType.datetime, 175, field -> field.getFieldCreatedDate());

        config.addColumn("Field Modified By", ColumnType.text, 100, field -> field.getFieldModifiedBy());
        config.addColumn("Field Modified Date", ColumnType.datetime, 175, field -> field.getFieldModifiedDate());

        fieldsTable = new DatatableViewer<>(panel, config);

        valuesPanel = new MarginDisposableComposite(sash);

        // The fields table gets three parts of the width for each one part given to the values
        // panel.
        sash.applyWeights(3, 1);

        showNoFieldSelected();
    }

    /**
     * The values panel is rebuilt on every selection change. The table is set to an empty list
     * before the values are loaded. Only the first selected field is shown.
     */
    private void onFieldSelectionChanged(List<FieldDataAnalysisField> fields) {

        if(fields != null && ! fields.isEmpty()) {
            selectedField = fields.get(0);
            selectedSobjectField = connection.getObjectDetails(selectedField.getSobjectName()).getField(selectedField.getFieldName());
        }
        else {
            selectedField = null;
            selectedSobjectField = null;
        }

        if(selectedField == null) {
            showNoFieldSelected();
        }
        else {
            showFieldValues();
            valuesTable.setItems(new ArrayList<String>());
            valuesTable.setItems(getFieldValues());
        }
    }

    /**
     * Non-picklist fields return the observed values in their stored order. For picklist fields,
     * each defined value not yet seen is added and the combined list is sorted in place. For
     * example, observed [B] with defined values A, B gives [A, B].
     */
    private List<String> getFieldValues() {
        List<String> values = selectedField.getValuesList();

        if(! selectedSobjectField.isTypePicklistBased()) {
            return values;
        }

        for(PicklistValue picklistValue : selectedSobjectField.getPicklistValues()) {
            if(! values.contains(picklistValue.getValue())) {
                values.add(picklistValue.getValue());
            }
        }

        Collections.sort(values);

        return values;
    }

    private void showNoFieldSelected() {
        UiUtils.disposeChildren(valuesPanel);
        new HintLabel(valuesPanel, "Either no field is selected or there are no values to show for selected field");
        valuesPanel.layout();
    }

    /**
     * The columns depend on the selected field: picklist-based fields add Undefined and Default
     * flags, and each record type adds its own count column.
     */
    private void showFieldValues() {
        UiUtils.disposeChildren(valuesPanel);

        new Label(valuesPanel, SWT.NONE).setText("Field Values - " + selectedField.getFieldName());

        ActionToolBar toolbar = new ActionToolBar(valuesPanel);
        toolbar.addDataSearch(text -> valuesTable.setFilterText(text));
        toolbar.addSeparator();
        toolbar.addBlankStatusLabel();

        DatatableConfig<String> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName() + ".values");
        config.setItemLabel("Values");
        config.setMessageSink(text -> toolbar.setStatusMessage(text));

        config.setResizable(false);
        config.setAutoSize(true);
        config.addColumn("Value", ColumnType.text, 150, value -> value);

        SobjectField sobjectField = connection.getObjectDetails(selectedField.getSobjectName()).getField(selectedField.getFieldName());

        if(sobjectField.isTypePicklistBased()) {
            config.addColumn("Undefined", ColumnType.boolean_, 50, value -> ! isPicklistValue(value));
            config.addColumn("Default", ColumnType.boolean_, 50, value -> isDefaultPicklistValue(value));
        }

        // The "__all__" key reads the count across all record types. A missing count shows as 0.
        config.addColumn("Populated", ColumnType.integer, 75, value -> Dtils.zeroIfNull(selectedField.getValueCount("__all__", value)));

        config.addColumn("Populated %", ColumnType.percent, 75, value -> percentOf(selectedField.getAnalyzedCount(), Dtils.zeroIfNull(selectedField.getValueCount("__all__", value))));

        for(String recordTypeName : selectedField.getRecordTypeNames()) {
            config.addColumn("RT: " + recordTypeName, ColumnType.integer, 100, value -> Dtils.zeroIfNull(selectedField.getValueCount(recordTypeName, value)));
        }

        valuesTable = new DatatableViewer<>(valuesPanel, config);

        valuesPanel.layout();
    }

    /**
     * A value that is not among the field's defined picklist values counts as not default.
     */
    private boolean isDefaultPicklistValue(String value) {
        PicklistValue picklistValue = selectedSobjectField.getPicklistValue(value);

        return picklistValue == null ? false : picklistValue.isDefaultValue();
    }

    private boolean isPicklistValue(String value) {
        if(selectedSobjectField.getPicklistValue(value) != null)
            return true;

        return false;
    }

    private void addJobsMenu(MenuBuilder bldr) {
        bldr.addAction(UiUtils.createAction("New", () -> newJob()));
        bldr.addAction(UiUtils.createAction("Edit", () -> editJob()));
        bldr.addAction(UiUtils.createAction("Delete", () -> deleteSelectedJobs()));

        bldr.addContribution(new Separator());

        bldr.addAction(UiUtils.createAction("Analyze", () -> analyzeSelectedJob()));
    }

    /**
     * Creates and schedules a run for the selected job, then re-applies the same job selection.
     * The jobs table's after-rows listener is onJobSelectionChanged, which reads runs from disk.
     */
    private void analyzeSelectedJob() {
        analysisService.createRun(connection, jobsTable.getSelectedItem());

        jobsTable.setSelectedItem(jobsTable.getSelectedItem());
    }

    /**
     * Cancel appears only when exactly one run is selected and that run is analyzing. Delete is
     * always offered.
     */
    private void addRunsMenu(MenuBuilder bldr) {

        if(runsTable.hasSelection() && runsTable.getSelectedItems().size() == 1) {
            FieldDataAnalysisRun run = runsTable.getSelectedItems().get(0);

            if(run.getStatus() == FieldDataAnalysisStatus.analyzing) {
                bldr.addItem("Cancel", () -> cancelRun(run));
            }
        }

        bldr.addAction(UiUtils.createAction("Delete", () -> deleteSelectedRuns()));
    }

    private void cancelRun(FieldDataAnalysisRun run) {
        run.cancelRun();
    }

    /**
     * After deleting run files, the current job selection is passed back through
     * onJobSelectionChanged, which reads the remaining runs from disk again.
     */
    private void deleteSelectedRuns() {
        if(! runsTable.hasSelection())
            return;

        if(! UiUtils.askQuestion("Delete Analysis Results", "Are you sure you want to delete selected " + runsTable.getSelectedItems().size() + " Field Data Analysis Results?"))
            return;

        analysisService.deleteRuns(connection, runsTable.getSelectedItems());

        onJobSelectionChanged(jobsTable.getSelectedItems());
    }

    private void persistJobs() {
        analysisService.persistJobs(connection);
    }

    /**
     * Returns 0 when base is null or zero, or when target is null, so those cases never reach
     * UiUtils.percentChange. The target is passed first and the base second.
     */
    private Double percentOf(Integer base, Integer target) {
        if(base == null || base == 0 || target == null)
            return 0d;

        return UiUtils.percentChange(target, base);
    }

    /**
     * SWT throws on subclassing its widgets unless checkSubclass is overridden; this empty
     * override allows the subclass.
     */
    @Override
    protected void checkSubclass() {}
}
