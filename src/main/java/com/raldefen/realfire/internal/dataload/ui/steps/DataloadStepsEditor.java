/*
 * Shows an ordered list of data load steps in a table with a toolbar for searching, adding,
 * duplicating, editing, deleting and reordering them. Every action changes the shared steps list
 * in place and then calls refresh, which renumbers each step's index to its position and hands the
 * list back to the table. The move, delete and duplicate actions read step indices from the table
 * rows, so they depend on that renumbering having happened. Adding and duplicating, and editing
 * when there is more than one step, first call LicenseGuard, and adding and editing go through
 * StepEditorDialog.
 */
package com.raldefen.realfire.internal.dataload.ui.steps;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.PairConsumer;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.dataload.ui.options.StepEditorDialog;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DataloadStepsEditor extends MarginDisposableComposite {

	/**
	 * Changed in place by every action, so the caller's list reflects the edits unless it was
	 * null.
	 */
	private List<DataloadStep> steps;
	private Map<DataSourceType, List<String>> fieldsByType;
	private DataTable<DataloadStep> stepTable;
	private ActionToolBar toolbar;

	public DataloadStepsEditor(Composite parent, List<DataloadStep> steps, Map<DataSourceType,List<String>> fieldsByType, DataloadStepsCallback callback) {
		super(parent, SWT.NONE);
		
		this.fieldsByType = fieldsByType;
		this.steps = UiUtils.nullToEmptyList(steps);
		
		// The toolbar must exist before the table, because the table's message sink writes to it;
		// the toolbar's search lambda reads stepTable only when it fires.
		createToolbar(this);
		createTable(this);
		
		refresh();
	}

	private void createToolbar(Composite parent) {
		toolbar = new ActionToolBar(parent);
		toolbar.addDataSearch(text -> stepTable.filterRows(text));
		toolbar.addSeparator();
		toolbar.addNewItem("New Step", "Adds new Dataload Step", this::addStep);
		toolbar.addCloneItem("Duplicates the currently selected Dataload steps", this::duplicateSteps);
		toolbar.addEditItem("Edit", "Edits selected Dataload Step. If more than one is selected, edits the first one", this::editStep);
		toolbar.addDeleteItem("Delete", "Deletes selected Dataload sSeps", this::deleteSteps);
		toolbar.addSeparator();
		toolbar.addMoveUpItem(this::moveStepsUp);
		toolbar.addMoveDownItem(this::moveStepsDown);
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}
	
	private void createTable(Composite parent) {
		DatatableConfig<DataloadStep> tc = new DatatableConfig<>();
		tc.setName(getClass().getCanonicalName());
		tc.setHeaderVisible(true);
		tc.setResizeColumns(false);
		tc.setLocked(true);
		// Any rows event opens the editor for the first row.
		tc.setRowsListener(l -> editStep());
		tc.setMessageSink(s -> toolbar.setStatusMessage(s));
		
		tc.addColumn("Step#", ColumnType.integer, 75, r -> r.getIndex());
		DataTableColumn nameCol = tc.addColumn("Name", ColumnType.text, 200, r -> r.getName());
		nameCol.setEnabled(true);
		// Writes cell edits back onto the step, converting the cell value with TypeUtils.
		nameCol.setConverter((PairConsumer<DataloadStep, Object>) (r, v) -> r.setName(TypeUtils.toString(v)));
		
		tc.addColumn("Type", ColumnType.text, 100, r -> r.getType().getUILabel());
		
		DataTableColumn activeCol = tc.addColumn("Active", ColumnType.boolean_, 75, r -> r.isActive());
		activeCol.setEnabled(true);
		activeCol.setConverter((PairConsumer<DataloadStep, Object>) (r, v) -> r.setActive(TypeUtils.toBoolean(v)));
		
		tc.addColumn("Input", ColumnType.text, 400, r -> r.getInput().getUrl());
		// Output may be null, so the cell shows null instead of dereferencing it.
		tc.addColumn("Output", ColumnType.text, 400, r -> r.getOutput() == null ? null : r.getOutput().getUrl());
		
		stepTable = new DataTable<>(parent, tc);
	}
	
	/**
	 * Sets each index to its list position; for steps A, B, C that gives 0, 1, 2.
	 */
	private void updateIndices() {
		for(int i =0; i < steps.size(); i++) {
			steps.get(i).setIndex(i);
		}
	}
	
	/**
	 * Returns whatever stepTable.getRows reports; the move, delete and duplicate actions all work
	 * from this list.
	 */
	protected List<DataloadStep> getSelectedSteps() {
		return stepTable.getRows();
	}
	
	protected void moveStepsUp() {
		List<DataloadStep> selectedSteps = getSelectedSteps();
		if(selectedSteps.isEmpty()) {
			UiUtils.showStatusError("No Dataload Steps are selected. Please select one or more Dataload Steps and try again.");
			return;
		}
		
		List<Integer> selectedIndices = Dtils.mapValues(selectedSteps, r -> r.getIndex());
		// If the first entry is already at position 0, nothing moves at all.
		if(selectedIndices.get(0) == 0) {
			return;
		}
		
		// For steps A, B, C, D with indices [2, 3], C moves to 1, giving A, C, B, D, then D moves
		// to 2, giving A, C, D, B.
		selectedIndices.forEach(i -> {
			if(i > 0) {
				DataloadStep step = steps.get(i);
				// intValue forces List.remove(int) by position; passing the Integer would call
				// remove(Object) instead.
				steps.remove(i.intValue());
				steps.add(i-1, step);
			}
		});
		
		refresh();
		// refresh has renumbered the steps, so this index is the first step's new position.
		stepTable.selectRow(selectedSteps.get(0).getIndex());
	}

	protected void moveStepsDown() {
		List<DataloadStep> selectedSteps = getSelectedSteps();
		if(selectedSteps.isEmpty()) {
			UiUtils.showStatusError("No Dataload Steps are selected. Please select one or more Dataload Steps and try again.");
			return;
		}
		
		List<Integer> selectedIndices = Dtils.mapValues(selectedSteps, r -> r.getIndex());
		// If the last entry already sits at the final position, nothing moves.
		if(selectedIndices.get(selectedIndices.size() - 1) >= steps.size()-1) {
			return;
		}
		
		// Reversed so lower steps move first: with [1, 2] in A, B, C, D, C moves to 3, giving A,
		// B, D, C, then B moves to 2, giving A, D, B, C.
		Collections.reverse(selectedIndices);
		selectedIndices.forEach(i -> {
			if(i < steps.size() -1) {
				DataloadStep step = steps.get(i);
				steps.remove(i.intValue());
				steps.add(i+1, step);
			}
		});
		
		refresh();
		stepTable.selectRow(((DataloadStep) Dtils.lastOrNull(selectedSteps)).getIndex());
	}

	protected void deleteSteps() {
		List<DataloadStep> selectedSteps = getSelectedSteps();
		if(selectedSteps.isEmpty()) {
			UiUtils.showStatusError("No Dataload Steps are selected. Please select one or more Dataload Steps and try again.");
			return;
		}
		
		if(!UiUtils.askQuestion("Deleted Selected Steps?", "Are sure you want to delete selected "+ selectedSteps.size() +" steps "+Dtils.mapValues(selectedSteps, DataloadStep::getName)+ "?")) {
			return;
		}
		
		// Collects the steps whose position is not selected; these are kept, in their original
		// order.
		List<Integer> indices = Dtils.mapValues(selectedSteps, r -> r.getIndex());
		List<DataloadStep> deleteSteps = new ArrayList<>();
		for(int i =0; i < steps.size(); i++) {
			if(!indices.contains(i)) {
				deleteSteps.add(steps.get(i));
			}
		}
		
		// Clearing and refilling keeps the same list object that the caller shares.
		steps.clear();
		steps.addAll(deleteSteps);
		
		// create an default empty step
		if(steps.isEmpty()) {
			steps.add(new DataloadStep().setType(DataloadType.export));
		}
		
		refresh();
	}
	
	@Override
	protected void checkSubclass() {
	}

	public void addStep() {
		LicenseGuard.instance.requireDataloadMultiStep();
		
		StepEditorDialog d = new StepEditorDialog(UiUtils.getModalShell(), null, fieldsByType);
		// Only a zero return code from the dialog adds the returned step.
		if(UiUtils.isZero(d.open())) {
			DataloadStep newStep = d.getStep();
			steps.add(newStep);
			refresh();
		}
	}

	public void editStep() {
		DataloadStep selectedStep = stepTable.getFirstRow();
		if(selectedStep == null) {
			UiUtils.showStatusError("No Dataload Steps are selected. Please select a Dataload Step and try again.");
			return;
		}
		
		// A single-step list can be edited without the multi-step license check.
		if(steps.size() > 1) {
			LicenseGuard.instance.requireDataloadMultiStep();
		}
		
		StepEditorDialog d = new StepEditorDialog(UiUtils.getModalShell(), selectedStep, fieldsByType);
		if(!UiUtils.isZero(d.open())) {
			return;
		}
		
		// The dialog works on selectedStep, so a non-null result only triggers a refresh to show
		// the change.
		DataloadStep newStep = d.getStep();
		if(newStep != null) {
			refresh();
		}
	}

	public void duplicateSteps() {
		LicenseGuard.instance.requireDataloadMultiStep();
		
		List<DataloadStep> selectedSteps = getSelectedSteps();
		if(selectedSteps.isEmpty()) {
			UiUtils.showStatusError("No Dataload Steps are selected. Please select one or more Dataload Steps and try again.");
			return;
		}
		
		List<Integer> selectedIndices = Dtils.mapValues(selectedSteps, r -> r.getIndex());
		List<DataloadStep> clonedSteps = new ArrayList<>();
		// Deep clones are appended after all existing steps, not next to their originals, and each
		// gets a "Copy of" name.
		for(int i =0; i < selectedIndices.size(); i++) {
			DataloadStep step = steps.get(selectedIndices.get(i));
			DataloadStep cloned = step.deepClone();
			cloned.setName("Copy of " + step.getName());
			clonedSteps.add(cloned);
		}
		
		steps.addAll(clonedSteps);
		refresh();
	}
	
	/**
	 * Renumbering must come before setRows so the table and the index-based actions see positions
	 * that match the list.
	 */
	public void refresh() {
		updateIndices();
		stepTable.setRows(steps);
	}
}
