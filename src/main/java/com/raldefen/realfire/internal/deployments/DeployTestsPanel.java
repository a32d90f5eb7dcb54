/*
 * Shows the test results of one deployment run: a search toolbar on top, then a sash with a
 * results table over a source editor. The search bar supplies the table's filter text, and the
 * table's status messages go back to the bar's status label. The table's after-rows callback
 * writes the selected tests' class, method, message and stacktrace into the editor.
 * setDeploymentRun swaps the run and reloads the rows.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.deployments.model.DeployResultTest;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DeployTestsPanel extends MarginDisposableComposite {

	private DeploymentRun deploymentRun;
	private ActionToolBar searchBar;
	private DatatableViewer<DeployResultTest> resultTable;
	private SourceEditor messageArea;

	public DeployTestsPanel(Composite parent, DeploymentRun deploymentRun) {
		super(parent);
		this.deploymentRun = deploymentRun;

		// The search bar is created first; the table's message sink and the search callback reach
		// each other's widget only when invoked, after both exist.
		createSearchBar();
		GridSashForm sashForm = new GridSashForm(this);

		createResultTable(sashForm);
		createMessageArea(sashForm);

		// The table gets three quarters of the height, the editor one quarter.
		sashForm.setWeights(3, 1);

		refreshTests();
	}

	private void createMessageArea(GridSashForm sashForm) {
		messageArea = new SourceEditor(sashForm, true, true, false);
	}

	private void createResultTable(GridSashForm sashForm) {
		DatatableConfig<DeployResultTest> cfg = new DatatableConfig<DeployResultTest>();
		cfg.setResizable(false);
		cfg.setName(this.getClass().getCanonicalName());
		cfg.setMessageSink(item -> {
			searchBar.setStatusMessage(item);
		});
		cfg.setAfterRowsListener(item -> {
			showAllMessages();
		});

		cfg.setItemLabel("Tests");
		cfg.addColumnWithImage("Status", ColumnType.text, 100, curr -> {
			return curr.isSuccess() ? "Success" : "Error";
		}, curr -> {
			return curr.isSuccess() ? UIResources.getImage("status_success.png")
					: UIResources.getImage("status_error2.png");
		});

		cfg.addColumn("Class", ColumnType.text, 200, curr -> curr.getClassName());
		cfg.addColumn("Method", ColumnType.text, 200, curr -> curr.getMethod());
		cfg.addColumn("Message", ColumnType.text, 300, curr -> curr.getMessage());
		cfg.addColumn("Time (ms)", ColumnType.number, 100, curr -> curr.getTime());
		cfg.addColumn("See all Data", ColumnType.boolean_, 50, curr -> curr.isSeeAllData());
		cfg.addColumn("Stacktrace", ColumnType.text, 300, curr -> curr.getStacktrace());
		resultTable = new DatatableViewer<>(sashForm, cfg);
	}

	/**
	 * Joins each selected test's text with a dashed line between entries; with no selection the
	 * string is empty, which clears the editor.
	 */
	private void showAllMessages() {
		String msg = resultTable.getSelectedItems().stream().map(t -> formatTestResult(t))
				.collect(Collectors.joining("\n------------------------------------------------\n"));
		messageArea.setText(msg);
	}

	/**
	 * Builds class.method: message, a newline and the stacktrace, then trims; a null class name
	 * prints as null, and AccountTest, testInsert with null message and stacktrace gives
	 * AccountTest.testInsert: after trimming.
	 */
	private String formatTestResult(DeployResultTest t) {
		String msg = new StringBuilder(String.valueOf(t.getClassName())).append(".").append(t.getMethod()).append(": ")
				.append(Dtils.emptyIfNull(t.getMessage())).append("\n").append(Dtils.emptyIfNull(t.getStacktrace()))
				.toString().trim();

		return msg;

	}

	private void createSearchBar() {
		searchBar = new ActionToolBar(this);
		searchBar.addDataSearch(filterVal -> {
			resultTable.setFilterText(filterVal);
		});

		searchBar.addSeparator();
		searchBar.addBlankStatusLabel();
	}

	private void refreshTests() {
		// A run without deploy details gets an empty item list, so the table shows no rows.
		if (deploymentRun.getDeployDetails() == null) {
			resultTable.setItems(new ArrayList<>());
		} else {
			resultTable.setItems(deploymentRun.getDeployDetails().getTests());
		}
	}

	public void setDeploymentRun(DeploymentRun deploymentRun) {
		this.deploymentRun = deploymentRun;
		refreshTests();
	}

}
