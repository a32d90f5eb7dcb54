/*
 * Shows the explain plans of one SOQL query in a hierarchical table and rebuilds its content on
 * each request. explain stores the connection and query, hands the connection to the panel, and
 * calls fetchPlan. fetchPlan clears the panel's children, asks the connection for the plan in a
 * background progress task, and goes back to the UI thread to draw either the toolbar and plan
 * table or an error panel. The toolbar's reload item calls fetchPlan again, so every fetch starts
 * from an empty panel. The loading flag is written both from the UI thread and from inside that
 * task.
 */
package com.raldefen.realfire.internal.soqlexplain;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.soqlexplain.model.Note;
import com.raldefen.realfire.internal.soqlexplain.model.Plan;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplainPlanEntry;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class SoqlExplainView2 extends DisposableComposite {

	/**
	 * Null until explain is called; fetchPlan uses whatever explain stored last, which the reload
	 * item relies on.
	 */
	private SalesforceConnection connection;

	private ConnectionPanel connectionHelper;

	private String soql;

	private boolean loading;

	public SoqlExplainView2(Composite parent) {
		super(parent);

		// connection is still null here; explain passes the real one through setConnection before
		// any fetch runs.
		connectionHelper = new ConnectionPanel(this, connection);
	}

	public void explain(SalesforceConnection connection, String soql) {
		this.connection = connection;
		this.soql = soql;

		connectionHelper.setConnection(connection);

		fetchPlan();
	}

	private void fetchPlan() {
		loading = true;

		// Disposes the previous toolbar, table or error panel, so a reload does not stack a second
		// set of widgets under the panel.
		startLoading();

		UiUtils.runWithProgress(connectionHelper, "Getting Soql Plan...", (IProgressMonitor monitor) -> {

			try {
				SoqlExplain explain = connection.explainSoql(soql);
				// Widgets must be created on the UI thread, so the result is handed over there
				// rather than drawn from the progress task.
				UiUtils.runOnUiThread(() -> {
					// Each plan is cast to SoqlExplainPlanEntry, so the table gets one element
					// type that covers both plans and notes.
					showPlans(explain
							.getPlans().stream().map(p -> (SoqlExplainPlanEntry) p).collect(Collectors.toList()));
				});
			} catch (Exception e) {
				// Any exception from the explain call becomes an error panel in place of the
				// table.
				UiUtils.runOnUiThread(() -> showError(e));
			}
			// Cleared after the try block on both success and failure, so isLoading stays true
			// only while a request is in progress.
			loading = false;
		});
	}

	/**
	 * Builds the toolbar first and the table second, both as children of the panel, so they appear
	 * in that order.
	 */
	private void showPlans(List<SoqlExplainPlanEntry> plans) {
		createToolbar();

		DatatableConfig<SoqlExplainPlanEntry> config = new DatatableConfig<SoqlExplainPlanEntry>();

		config.setExpandChildren(true);
		config.setAutoSize(false);
		config.setHierarchical(true);
		config.setHeaderVisible(false);
		config.setResizable(false);

		// Each column reads from either a plan or a note. isNote picks the cast and the other kind
		// gets null, so plan rows fill the plan columns and note rows fill only the three Notes
		// (…) columns.
		config.addColumn("Plan#", ColumnType.number, 50,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? null : ((Plan) entry).getPlanNumber());
		config.addColumn("Query Cardinality", ColumnType.text, 100, (SoqlExplainPlanEntry entry) -> entry.isNote()
				? null
				: UiUtils.toStringOrEmpty(((Plan) entry).getCardinality()));
		config.addColumn("Fields", ColumnType.text, 200,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? null : Dtils.toCsv(((Plan) entry).getFields()));
		config.addColumn("Leading Operation Type", ColumnType.text, 150,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? null
						: UiUtils.toStringOrEmpty((Object) ((Plan) entry).getLeadingOperationType()));
		// Shows a count; for example, a plan with two notes reads "2 Notes".
		config.addColumn("Notes", ColumnType.text, 100, (SoqlExplainPlanEntry entry) -> entry.isNote() ? null
				: ((Plan) entry).getNotes().size() + " Notes");
		config.addColumn("Notes (Description)", ColumnType.text, 300,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? ((Note) entry).getDescription() : null);
		config.addColumn("Notes (Fields)", ColumnType.text, 200,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? Dtils.toCsv(((Note) entry).getFields()) : null);
		config.addColumn("Notes (Object)", ColumnType.text, 100,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? ((Note) entry).getTableEnumOrId() : null);
		config.addColumn("Relative Cost", ColumnType.text, 150,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? null : ((Plan) entry).getRelativeCost());
		config.addColumn("Object Cardinality", ColumnType.text, 100,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? null : ((Plan) entry).getSobjectCardinality());
		config.addColumn("Object", ColumnType.text, 150,
				(SoqlExplainPlanEntry entry) -> entry.isNote() ? null : ((Plan) entry).getSobjectType());

		DatatableViewer<SoqlExplainPlanEntry> planTable = new DatatableViewer<SoqlExplainPlanEntry>(connectionHelper,
				config);
		planTable.setItems(plans);

		// Opens every level of the hierarchy at once, so nested rows are visible without a click.
		planTable.expandAll();

	}

	private void createToolbar() {

		ActionToolBar toolbar = new ActionToolBar(connectionHelper);
		// Reload reruns fetchPlan with the stored connection and query, which also disposes this
		// toolbar and builds a new one.
		toolbar.addReloadItem(this::fetchPlan);
		toolbar.addSeparator();
		toolbar.addIconItem(null, "View Soql", "Shows the soql", this::showSoql);
		toolbar.addHelpItem(
				() -> UiUtils.openUrl("https://help.salesforce.com/articleView?id=000199003&language=en_US&type=1"));

	}

	private void showSoql() {
		UiUtils.showInfo("Explained Soql", (Object) soql);
	}

	private void showError(Exception e) {
		// The failed query is appended after the message, so the user can see which query caused
		// the error.
		new TitledPanel(connectionHelper, "Error: "+e.getMessage()+"\n\nSoql:" + soql);
	}

	private void startLoading() {
		UiUtils.disposeChildren(connectionHelper);
	}

	/**
	 * Left empty so that SWT's subclass check raises no error for this class.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * True from the start of fetchPlan until its background task ends.
	 */
	public boolean isLoading() {
		return loading;
	}
}
