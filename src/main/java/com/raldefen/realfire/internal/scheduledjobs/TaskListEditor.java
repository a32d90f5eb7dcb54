/*
 * Lists the tasks of one ScheduledJob in a filterable table next to a TaskDetailsEditor, with
 * toolbar actions to add, duplicate, delete and reorder them. It edits deep copies of the job's
 * tasks. Selecting a row writes the detail form back into the task shown before and loads the
 * newly selected one. Sequence is held in each task's integer order rather than in list position.
 * Moves swap order values, and saveTasks sorts the list and renumbers it from zero before handing
 * it to the job.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TaskListEditor extends DisposableComposite {

	private ScheduledJob job;
	/**
	 * Receives error messages such as an empty selection or an empty task list.
	 */
	private Consumer<StatusMessage> onMessage;

	/**
	 * Working copies changed by every toolbar action and handed to the job by saveTasks.
	 */
	private List<ScheduledTask> tasks;

	private ActionToolBar toolbar;
	private DatatableViewer<ScheduledTask> taskTable;
	private TaskDetailsEditor detailsPanel;

	private GridSashForm detailsParent;

	public TaskListEditor(Composite parent, ScheduledJob job, Consumer<StatusMessage> onMessage) {
		super(parent);
		this.job = job;

		// work on copies so edits stay local until saveTasks()
		tasks = this.job.getTasks().stream()
				.map(rule -> JsonMapper.INSTANCE.deepClone(rule).setJob(rule.getJob()))
				.collect(Collectors.toList());
		
		this.onMessage = onMessage;

		buildLayout(this);
	}

	private void buildLayout(Composite parent) {
		buildToolbar(parent);

		GridSashForm sash = new GridSashForm(parent, SWT.HORIZONTAL);
		createTable(sash);
		createDetailsPanel(sash);

		sash.applyWeights(1, 1);

		// First fill of the table, which requires both toolbar and table to exist.
		refreshTable();
	}

	private void buildToolbar(Composite parent) {
		toolbar = new ActionToolBar(parent);

		// The toolbar is built before taskTable exists; this works because the lambda reads the
		// field only when a search is typed.
		toolbar.addDataSearch(t -> taskTable.setFilterText(t));

		toolbar.addSeparator();

		toolbar.addNewRecordItem(() -> addTask());

		toolbar.addCloneItem(() -> duplicateSelected());

		toolbar.addDeleteItem(() -> deleteSelected());

		toolbar.addSeparator();

		toolbar.addMoveUpItem(() -> moveUp());
		toolbar.addMoveDownItem(() -> moveDown());

		toolbar.addSeparator();

		toolbar.addBlankStatusLabel();

	}

	private void moveDown() {
		if (taskTable.getSelectedItems().isEmpty()) {
			onMessage.accept(StatusMessage.createError("Please select one or more tasks to move down"));
			return;
		}

		// Sorting first makes list position match the order numbers before rows are moved.
		tasks = tasks.stream()
				.sorted(TypeUtils.compare(t -> t.getOrder()))
				.collect(Collectors.toList());

		// For each pair moved, the callback swaps their order values, so tasks with orders 1 and 2
		// end up with 2 and 1 and the Order column follows the move.
		UiUtils.moveSelectedDown(tasks, taskTable.getSelectedItems(), (r1, r2) -> {
			int tmp = r1.getOrder();
			r1.setOrder(r2.getOrder());
			r2.setOrder(tmp);
		});
		refreshTable();
	}

	private void moveUp() {
		if (taskTable.getSelectedItems().isEmpty()) {
			onMessage.accept(StatusMessage.createError("Please select one or more tasks to move up"));
			return;
		}

		tasks = tasks.stream()
				.sorted(TypeUtils.compare(t -> t.getOrder()))
				.collect(Collectors.toList());

		UiUtils.moveSelectedUp(tasks, taskTable.getSelectedItems(), (r1, r2) -> {
			int tmp = r1.getOrder();
			r1.setOrder(r2.getOrder());
			r2.setOrder(tmp);
		});
		refreshTable();
	}

	private void deleteSelected() {
		if (taskTable.getSelectedItems().isEmpty()) {
			onMessage.accept(StatusMessage.createError("Please select one or more tasks to delete it"));
			return;
		}

		List<ScheduledTask> selectedTask = taskTable.getSelectedItems();
		for (Iterator<ScheduledTask> iterator = tasks.iterator(); iterator.hasNext();) {
			ScheduledTask task = iterator.next();
			// contains compares with equals, so a task is removed if it equals any selected item.
			if (selectedTask.contains(task)) {
				iterator.remove();
			}
		}
		refreshTable();
		// Lets the detail panel follow the selection after rows are removed.
		refreshDetails();
	}

	private void duplicateSelected() {
		if (taskTable.getSelectedItems().isEmpty()) {
			onMessage.accept(StatusMessage.createError("Please add or select at least one task before duplicating it"));
			return;
		}
		UiUtils.insertClones(tasks, taskTable.getSelectedItems());
		refreshTable();
	}

	private void addTask() {
		ScheduledTask task = new ScheduledTask();
		task.setJob(job);
		// On an empty list maxOrder returns -1, so the first task gets 0; with orders 0, 1 and 4
		// the new task gets 5.
		task.setOrder(maxOrder() + 1);
		tasks.add(task);
		refreshTable();
		// The new task was appended, so the last element is the one to select.
		taskTable.setSelectedItem(Dtils.lastOrNull(tasks));
		detailsPanel.setFocus();
	}

	private int maxOrder() {
		return tasks.stream().map(t -> t.getOrder()).max(TypeUtils::compare).orElse(-1);
	}

	private void refreshTable() {
		taskTable.setItems(tasks);
		// Reapplies the toolbar's search text, because the filter is set again after new items are
		// loaded.
		taskTable.setFilterText(toolbar.getDataText());
	}

	private void createDetailsPanel(GridSashForm parent) {
		this.detailsParent = parent;
		detailsPanel = new TaskDetailsEditor(parent);
	}

	private void createTable(GridSashForm parent) {
		DatatableConfig<ScheduledTask> config = new DatatableConfig<>();
		config.setName(getClass().getCanonicalName());
		config.setMessageSink(message -> toolbar.setStatusMessage(message));
		config.setResizable(false);
		// A change in the table rows or selection refreshes the detail panel.
		config.setAfterRowsListener(l -> refreshDetails());
		config.setItemLabel("Tasks");
		config.setAutoSize(false);

		config.addColumn("Order", ColumnType.integer, 50, t -> t.getOrder());
		config.addColumn("Name", ColumnType.text, 200, t -> t.getName());
		config.addColumn("Active", ColumnType.boolean_, 50, t -> t.isActive());
		config.addColumn("Type", ColumnType.text, 75, t -> t.getType());

		taskTable = new DatatableViewer<>(parent, config);
	}

	private void refreshDetails() {
		// Writes pending edits into the task currently shown before setTask replaces it.
		detailsPanel.applyChanges();
		detailsPanel.setTask(taskTable.getSelectedItem());
		// Redraws the table so edited names, types and active flags appear in their rows.
		refreshTable();
	}

	public boolean hasTasks() {
		if (tasks.isEmpty()) {
			onMessage.accept(StatusMessage.createError("Please add at least one task"));
			return false;
		} else {
			return true;
		}
	}

	public void saveTasks() {
		detailsPanel.applyChanges();
		// Sorting and renumbering close gaps; for example, orders 3, 7 and 10 become 0, 1 and 2.
		Collections.sort(tasks, TypeUtils.compare(t -> t.getOrder()));
		for(int i=0; i < tasks.size(); i++) {
			tasks.get(i).setOrder(i);
		}

		// The job receives this working list itself.
		job.setTasks(tasks);
	}
}
