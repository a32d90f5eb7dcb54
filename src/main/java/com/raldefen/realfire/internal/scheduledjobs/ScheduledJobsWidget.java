/*
 * Shows scheduled jobs in a three-pane SWT view, fed from the SchedulingService singleton: a jobs
 * table beside a tasks table, with a runs table below. Selecting jobs stores them in selectedJobs,
 * and refreshTables rebuilds the tasks and runs tables from that list. Job add, update and delete
 * events reload the whole jobs table, while run events refresh the dependent tables on the UI
 * thread. Toolbar and context-menu actions hand the selected jobs or runs to the scheduler, some
 * after a confirmation dialog, and leave redrawing to those events. Without an Enterprise license
 * only a notice panel is built.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledJobsWidget extends MarginDisposableComposite {
	private static final Logger LOG = LoggerFactory.getLogger("com.raldefen.realfire.internal.scheduling.ScheduledJobsWidget");

	private ActionToolBar toolbar;

	private DatatableViewer<ScheduledJob> jobsTable;
	private DatatableViewer<ScheduledTask> tasksTable;
	private DatatableViewer<ScheduledRun> runsTable;

	private Consumer<StatusMessage> notifier;
	private SchedulingService scheduler = SchedulingService.INSTANCE;

	private List<ScheduledJob> selectedJobs = new ArrayList<>();


	public ScheduledJobsWidget(Composite parent) {
		super(parent);

		// The early return means the toolbar, the tables, the notifier and the event subscriptions
		// are never created or registered in this mode.
		if (!LicenseManager.instance.isEnterpriseEdition()) {
			new TitledPanel(this, "Scheduled Jobs feature is available in Enterprise edition");
			return;
		}

		createToolbar(this);

		SashForm mainForm = new SashForm(this, SWT.NONE);
		mainForm.setLayoutData(UiUtils.createFillGridData());
		mainForm.setOrientation(SWT.VERTICAL);

		SashForm jobsTasksForm = new SashForm(mainForm, SWT.NONE);
		jobsTasksForm.setOrientation(SWT.HORIZONTAL);
		jobsTasksForm.setLayoutData(UiUtils.createFillGridData());

		createJobsPanel(jobsTasksForm);
		createTasksPanel(jobsTasksForm);

		createRunsPanel(mainForm);

		// Weights are relative: 255:123 gives the jobs and tasks row about two thirds of the
		// height, and 300:100 gives the jobs table three quarters of that row's width.
		mainForm.setWeights(new int[] { 255, 123 });
		jobsTasksForm.setWeights(new int[] { 300, 100 });

		// Any job change reloads every job from the scheduler rather than patching single rows.
		subscriptions.subscribeAll(Dtils.listOf(EventType.ScheduledJob_Added,
				EventType.ScheduledJob_Updated, EventType.ScheduledJob_Deleted), p -> reloadJobs());

		subscriptions.subscribe(EventType.ScheduledRun_Added, p -> onRunAdded((ScheduledRun) p.getData()));
		subscriptions.subscribe(EventType.ScheduledRun_Updated, p -> onRunUpdated((ScheduledRun) p.getData()));
		subscriptions.subscribe(EventType.ScheduledRuns_Deleted, p -> refreshRuns((List<ScheduledRun>) p.getData()));

		notifier = (m) -> {
			if (m.isError()) {
				UiUtils.showStatusError2(m.getMessage());
			} else {
				UiUtils.showStatusMessage(m.getMessage());
			}
		};

		// Initial fill only; the tasks and runs tables stay empty until a job is selected or a run
		// event arrives.
		reloadJobs();
	}

	/**
	 * The list carried by the event is not read; the tables are rebuilt from the current job
	 * selection.
	 */
	private void refreshRuns(List<ScheduledRun> runs) {
		refreshTables();
	}

	private void onRunAdded(ScheduledRun run) {
		if (run == null) {
			return;
		}

		// Runs for jobs outside the current selection are skipped because their tasks and runs are
		// not shown; indexOf matches jobs with equals.
		if (selectedJobs.isEmpty() || selectedJobs.indexOf(run.getJob()) < 0) {
			return;
		}

		// SWT widgets may only be touched on the UI thread, so the job's row, whose last-run
		// columns can change, and the dependent tables are refreshed there.
		UiUtils.runOnUiThread(() -> {
			jobsTable.updateItem(run.getJob());
			refreshTables();
		});
	}

	private void onRunUpdated(ScheduledRun run) {
		if (run == null) {
			return;
		}

		// Unlike onRunAdded, no selection check is made, so every run update refreshes its job's
		// row and the dependent tables.
		UiUtils.runOnUiThread(() -> {
			jobsTable.updateItem(run.getJob());
			refreshTables();
		});
	}

	private void createRunsPanel(SashForm parent) {
		DisposableComposite c = new DisposableComposite(parent, SWT.NONE);

		Label l = new Label(c, SWT.NONE);
		l.setText("Scheduled Job Runs");

		DatatableConfig<ScheduledRun> config = new DatatableConfig<>();
		config.setName(getClass().getCanonicalName() + ".runs");
		config.setResizable(false);
		// The rows listener opens the editor for the job selected in the jobs table, not for the
		// run itself.
		config.setRowsListener(rows -> editSelectedJob());
		config.setActionHandler(this::createRunsContextMenu);

		config.addColumn("Job Name", ColumnType.text, 200, run -> run.getJob().getName());
		config.addColumn("Start Time", ColumnType.datetime, 200, run -> run.getStartTime());
		config.addColumn("End Time", ColumnType.datetime, 200, run -> run.getEndTime());
		config.addColumnWithImage("Status", ColumnType.text, 100, run -> run.getStatus(),
				run -> ImageProvider.imageForRunStatus(run.getStatus()));
		config.addColumn("Details", ColumnType.text, 500, run -> describeRun(run));

		runsTable = new DatatableViewer<>(c, config);
	}

	private void createRunsContextMenu(final MenuBuilder manager) {
		List<ScheduledRun> selectedItems = runsTable.getSelectedItems();
		// The selection is read before this check; with nothing selected the menu stays empty.
		if (!runsTable.hasSelection()) {
			return;
		}

		boolean singleSelection = selectedItems.size() == 1;
		if (singleSelection) {
			ScheduledRun run = selectedItems.get(0);
			// The main log file is the base against which each listed file's menu label is made
			// relative.
			File logFile = scheduler.getRunLogFile(run);
			List<File> fs = scheduler.getRunLogFiles(run);
			// The Open submenu appears only for a single selected run that has at least one log
			// file.
			if (!fs.isEmpty()) {
				MenuBuilder submenu = manager.addSubmenu("Open");
				for (File f : fs) {
					submenu.addItem(Dtils.relativize(logFile, f), () -> UiUtils.openFileInEditor2(f.getAbsolutePath()));
				}
			}
		}

		manager.addItem("Delete", () -> deleteRuns());
	}

	private void deleteRuns() {
		if (!runsTable.hasSelection()) {
			return;
		}

		List<ScheduledRun> items = runsTable.getSelectedItems();
		boolean yes = UiUtils.askQuestion("Delete Runs?",
				"Are you sure you want to delete selected [" + items.size() + "] Runs?");
		if (!yes) {
			return;
		}

		scheduler.deleteRuns(items);
	}

	private String describeRun(ScheduledRun run) {
		// Joins the run's own details with every non-blank task-run detail, separated by blank
		// lines, then trims: run details "Failed" with task details "A" and "" give "Failed\n\nA",
		// and null run details with task detail "A" give just "A".
		String runs = run.getTaskRuns().stream().filter(r -> Dtils.isNotBlank(r.getDetails())).map(r -> r.getDetails())
				.collect(Collectors.joining("\n\n"));
		return (Dtils.emptyIfNull(run.getDetails()) + "\n\n" + runs).trim();
	}

	private void createTasksPanel(SashForm parent) {
		DisposableComposite c = new DisposableComposite(parent, SWT.NONE);

		Label l = new Label(c, SWT.NONE);
		l.setText("Scheduled Job Tasks");

		DatatableConfig<ScheduledTask> config = new DatatableConfig<>();
		config.setName(getClass().getCanonicalName() + ".tasks");
		config.setResizable(false);
		config.setRowsListener(rows -> editSelectedJob());

		config.addColumn("Name", ColumnType.text, 200, task -> task.getName());
		config.addColumn("Type", ColumnType.text, 100, task -> task.getType());
		config.addColumn("Active", ColumnType.boolean_, 50, task -> task.isActive());
		config.addColumn("Job Name", ColumnType.text, 200, task -> jobNameOf(task));
		config.addColumn("Details", ColumnType.text, 500, task -> task.getDetails());

		tasksTable = new DatatableViewer<>(c, config);
	}

	private String jobNameOf(ScheduledTask task) {
		// Returns null rather than failing for a task that has no job.
		return task.getJob() == null ? null : task.getJob().getName();
	}

	private void createJobsPanel(Composite parent) {
		DatatableConfig<ScheduledJob> config = new DatatableConfig<>();
		config.setName(getClass().getCanonicalName() + ".jobs");
		// Table status messages go to the toolbar's status label, so createToolbar must run before
		// this panel, as the constructor does.
		config.setMessageSink(s -> this.toolbar.setStatusMessage(s));
		config.setResizable(false);

		config.setRowsListener(rows -> editSelectedJob());
		// The after-rows listener keeps selectedJobs in step with the table, which drives the
		// tasks and runs tables.
		config.setAfterRowsListener(rows -> updateSelectedJobs());
		config.setActionHandler(this::createJobsContextMenu);

		config.addColumn("Name", ColumnType.text, 200, job -> job.getName());
		config.addColumn("Active", ColumnType.boolean_, 50, job -> job.isActive());
		config.addColumn("Schedule Type", ColumnType.text, 100, job -> job.getScheduleType());
		config.addColumn("Frequency", ColumnType.text, 200, job -> describeFrequency(job));
		config.addColumnWithImage("Last Run Status", ColumnType.text, 100, job -> job.getLastRunStatus(),
				job -> ImageProvider.imageForRunStatus(job.getLastRunStatus()));
		config.addColumn("Last Run Time", ColumnType.datetime, 150, job -> job.getLastRunTime());
		config.addColumn("Next Run Time", ColumnType.datetime, 150, job -> nextRunTime(job));

		jobsTable = new DatatableViewer<>(parent, config);
	}

	private void updateSelectedJobs() {
		// Replaces the selection snapshot read by refreshTables and onRunAdded.
		this.selectedJobs = jobsTable.getSelectedItems();
		refreshTables();
	}

	private void refreshTables() {
		final List<ScheduledTask> allTasks = new ArrayList<>();
		final List<ScheduledRun> allRuns = new ArrayList<>();
		// Runs come from the scheduler for each job and tasks from the job model itself; with no
		// job selected both tables are cleared.
		this.selectedJobs.forEach(job -> {
			scheduler.getRuns(job).forEach(run -> allRuns.add(run));
			job.getTasks().forEach(task -> allTasks.add(task));
		});

		// Runs are ordered by start time in reverse, newest first, while tasks keep their per-job
		// order.
		runsTable.setItems(allRuns.stream().sorted(TypeUtils.compareReverse(e -> e.getStartTime())).collect(Collectors.toList()));
		tasksTable.setItems(allTasks);
	}

	private String describeFrequency(ScheduledJob job) {
		// One-time jobs show their fixed date; cron jobs show the description with the expression
		// in brackets, e.g. "Daily" and "0 0 12 * * ?" give "Daily (0 0 12 * * ?)", or only the
		// expression when the description is blank.
		if (job.getScheduleType() == ScheduleType.one_time) {
			return "One time at " + UiUtils.formatDatetime(job.getOneTimeAt());
		}

		String desc = job.getCronDescription();
		return Dtils.isBlank(desc) ? job.getCron() : desc + " (" + job.getCron() + ")";
	}

	private ZonedDateTime nextRunTime(ScheduledJob job) {
		// Only active cron jobs get a next run time; one-time and inactive jobs show none.
		if (job.getScheduleType() != ScheduleType.cron || !job.isActive()) {
			return null;
		}

		try {
			// Quartz parses the expression and returns the first fire time after now as a
			// java.util.Date, which is converted back; an unparsable expression is logged and
			// yields null.
			CronTriggerImpl t = new CronTriggerImpl();
			t.setCronExpression(job.getCron());
			return TypeUtils.toDateTime(t.getFireTimeAfter(TypeUtils.toUtilDate(ZonedDateTime.now())));
		} catch (ParseException e) {
			LOG.error("Cron parse error " + e.toString());
			return null;
		}
	}

	private void createToolbar(Composite parent) {
		this.toolbar = new ActionToolBar(parent);
		this.toolbar.addDataSearch(s -> this.jobsTable.setFilterText(s));
		this.toolbar.addSeparator();

		// The new-record button, like the New context item, calls reloadScheduler, which opens the
		// scheduled jobs view through ExplorerActions.
		this.toolbar.addNewRecordItem(() -> reloadScheduler());
		this.toolbar.addEditItem(() -> editSelectedJob());
		this.toolbar.addCloneItem(() -> duplicateSelectedJobs());
		this.toolbar.addDeleteItem(() -> deleteSelectedJobs());

		this.toolbar.addSeparator();

		this.toolbar.addMenuItem("Settings", "thread_view.gif", null, m -> {
			// The pause or resume label and icon are picked from isRunning at the moment this
			// callback runs.
			m.addAction(UiUtils.createAction(scheduler.isRunning() ? "Pause Scheduler" : "Resume Scheduler",
					scheduler.isRunning() ? "suspend_co.gif" : "start_task.gif", () -> toggleScheduler()));
			m.addItem("Show Scheduler Info", () -> showSchedulerInfo());
		});

		this.toolbar.addSeparator();

		this.toolbar.addBlankStatusLabel();
	}

	private void toggleScheduler() {
		// Pausing asks for confirmation and then shuts the scheduler down; resuming starts it
		// without asking.
		if (scheduler.isRunning()) {
			if (!UiUtils.askQuestion("Pause Scheduler?",
					"No Scheduled Jobs will be executed. Are you sure you want to pause Scheduler? ")) {
				return;
			}

			scheduler.shutdown();
		} else {
			scheduler.start();
		}
	}

	private void showSchedulerInfo() {
		UiUtils.showInfo("Scheduler Info", scheduler.getSchedulerInfo());
	}

	private void deleteSelectedJobs() {
		if (jobsTable.getSelectedItems().isEmpty()) {
			notifier.accept(StatusMessage.createError("Please select one or more jobs to delete it"));
			return;
		}

		// This toolbar delete passes the selection straight to the scheduler, while the
		// context-menu path through deleteJobs asks first.
		scheduler.deleteJobs(jobsTable.getSelectedItems());
	}

	private void duplicateSelectedJobs() {
		if (jobsTable.getSelectedItems().isEmpty()) {
			notifier.accept(StatusMessage.createError("Please add or select at least one job before duplicating it"));
			return;
		}

		scheduler.saveInactiveCopies(jobsTable.getSelectedItems());
	}

	private void editSelectedJob() {
		// Any non-empty selection passes, but only the single job returned by getSelectedItem is
		// edited.
		if (jobsTable.getSelectedItems().isEmpty()) {
			notifier.accept(StatusMessage.createError("Please select a Job to edit it"));
			return;
		}

		ScheduledJob job = jobsTable.getSelectedItem();

		ScheduledJobDialog dlg = new ScheduledJobDialog(UiUtils.getModalShell(), job);
		// Only a zero return code from the dialog counts as confirmation, and the dialog's job,
		// not the table row, is what goes to updateJob.
		boolean ok = UiUtils.isZero(dlg.open());
		if (!ok) {
			return;
		}

		scheduler.updateJob(dlg.getJob());
	}

	private void reloadJobs() {
		// Replaces all rows with the scheduler's current job list; the job-change events call this
		// too.
		jobsTable.setItems(scheduler.getJobs());
	}

	private void reloadScheduler() {
		ExplorerActions.instance.openScheduledJobs();
	}

	private void createJobsContextMenu(final MenuBuilder manager) {
		// New is offered even with no selection; every other item needs one.
		manager.addItem("New", () -> reloadScheduler());

		if (!jobsTable.hasSelection()) {
			return;
		}

		List<ScheduledJob> selected = jobsTable.getSelectedItems();
		boolean singleSelection = selected.size() == 1;
		ScheduledJob job = jobsTable.getSelectedItem();

		if (singleSelection) {
			manager.addItem("Edit", () -> editSelectedJob());
		}

		manager.addItem("Delete", () -> deleteJobs());

		manager.addSeparator();

		// The config-file entry and a single Activate or Inactivate item need exactly one job, and
		// which item appears follows that job's current state.
		if (singleSelection) {
			MenuBuilder m = manager.addSubmenu("Open");
			m.addItem("Scheduled Job Config File",
					() -> UiUtils.openFileInEditor2(scheduler.getJobFile(job).getAbsolutePath()));
			manager.addSeparator();

			if (job.isActive()) {
				manager.addItem("Inactivate", () -> scheduler.deactivateJobs(selected));
			} else {
				manager.addItem("Activate", () -> scheduler.activateJobs(selected));
			}

		} else {
			// With several jobs selected, their states may differ, so both actions are offered and
			// each applies to the whole selection.
			manager.addItem("Inactivate", () -> scheduler.deactivateJobs(selected));
			manager.addItem("Activate", () -> scheduler.activateJobs(selected));
		}
	}

	private void deleteJobs() {
		List<ScheduledJob> jobs = jobsTable.getSelectedItems();

		// Asks for confirmation showing the selection count before handing the jobs to the
		// scheduler.
		boolean yes = UiUtils.askQuestion("Delete Jobs?",
				"Are you sure you want to delete selected " + jobs.size() + " Jobs?");
		if (!yes) {
			return;
		}

		scheduler.deleteJobs(jobs);
	}
}
