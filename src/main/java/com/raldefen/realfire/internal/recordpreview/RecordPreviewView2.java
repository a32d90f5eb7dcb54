/*
 * Panel that shows previewed records as a two-level table: one parent row per record and one child
 * row per field with a value. show starts a background load through a Refresher, and the results
 * are drawn on the UI thread, replacing whatever resultArea held before. Toolbar actions reload
 * the current request, open full records in data grids, and edit the preview field settings before
 * reloading.
 */
package com.raldefen.realfire.internal.recordpreview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.LabelledPanel;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreview;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewNode;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecordPreviewView2 extends MarginDisposableComposite {
	private Refresher loader = new Refresher();

	private ActionToolBar toolBar;
	/**
	 * request is the latest request asked for and is reused by the toolbar actions; shownRequest
	 * is the one whose records are on screen and supplies the connection for building nodes.
	 */
	private RecordPreviewRequest request;
	private RecordPreviewRequest shownRequest;

	private Composite resultArea;

	public RecordPreviewView2(Composite parent) {
		super(parent, SWT.NONE);

		buildToolBar(this);
		resultArea = new MarginDisposableComposite(this, SWT.NONE);
		showHint();
	}

	private void buildToolBar(Composite parent) {
		toolBar = new ActionToolBar(parent);
		toolBar.addReloadItem(() -> refreshCurrent());
		toolBar.addSeparator();
		toolBar.addIconItem("defaults_ps.gif", "Full Records", "Opens data grid with full records", () -> openDataGrids());

		toolBar.addSeparator();
		toolBar.addSettingsItem(this::previewSelected);
	}

	private void openDataGrids() {
		if (request == null) {
			return;
		}

		ScriptExecutor.runSoqlForIds(request.getConn(), request.getIds());
	}

	private void previewSelected() {
		// Reloads with refresh only when the settings action returns true, so newly configured
		// fields are queried instead of served from cache; with no request yet, load returns at
		// once.
		if (ExplorerActions.instance.manageRecordPreviewFields()) {
			load(request, true);
		}

	}

	private void refreshCurrent() {
		if (request == null) {
			return;
		}

		load(request, true);
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	private void showHint() {
		new LabelledPanel(resultArea, "Select Ids in Data Grids to Preview Records");
	}

	public void show(RecordPreviewRequest req) {
		load(req, false);
	}

	private void load(RecordPreviewRequest req, boolean refresh) {
		// Requests without a connection or without ids are ignored and leave the current display
		// as it is.
		if (req == null || req.getConn() == null || req.getIds() == null || req.getIds().isEmpty()) {
			return;
		}

		// Recorded before the busy check, so a request dropped while another load runs is still
		// the one reload and Full Records use later.
		request = req;

		// Skip if a preview load is already running
		if (loader.isBusy()) {
			return;
		}

		loader.run("Fetching Preview...", monitor -> {
			try {
				List<RecordPreview> records = req.getConn().getCompareManager().loadPreviews(req.getIds(), refresh, monitor);
				// Widgets may only be changed on the UI thread, so both the result and any error
				// are passed back through runOnUiThread.
				UiUtils.runOnUiThread(() -> {
					shownRequest = req;
					showPreview(records);
				});
			} catch (Exception e) {
				UiUtils.runOnUiThread(() -> showError(e));
			}
		});

	}

	private void showError(Exception e) {
		// Old children are disposed before the error panel is added, and layout makes the new
		// panel visible.
		UiUtils.disposeChildren(resultArea);

		String title = "Error showing record preview:" + e.toString();
		UiUtils.showStatusError2("Error showing record previw: " + e.toString());

		new TitledPanel(resultArea, title);

		resultArea.layout();

	}

	private void showPreview(List<RecordPreview> previews) {
		// Each preview replaces the previous table; without disposing, tables would pile up in
		// resultArea.
		UiUtils.disposeChildren(resultArea);
		List<RecordPreviewNode> nodes = buildNodes(previews);

		DatatableConfig<RecordPreviewNode> config = new DatatableConfig<>();
		config.setName(getClass().getCanonicalName());
		config.setResizable(true);
		config.setHierarchical(true);
		config.setAutoSize(false);
		config.setExpandChildren(true);

		config.addColumnWithImage("Name", ColumnType.text, 200, s -> s.getName(), s -> s.isParent() ? UIResources.getImage("object_standard.png") : UIResources.getImage("field_standard.png"));
		config.addColumn("Value", ColumnType.text, 400, s -> s.getValue());

		DatatableViewer<RecordPreviewNode> viewer = new DatatableViewer<>(resultArea, config);
		viewer.setItems(nodes);
		viewer.expandAll();

		resultArea.layout();
	}

	/**
	 * Child rows are sorted by field API name with natural string order, not by label, and only
	 * keys that are valid fields of the object and hold a non-null value get a row.
	 */
	private List<RecordPreviewNode> buildNodes(List<RecordPreview> previews) {
		List<RecordPreviewNode> nodes = new ArrayList<>();

		for (RecordPreview record : previews) {
			SobjectDetails sobject = shownRequest.getConn().getCachedObjectDetails(record.getSobject());

			RecordPreviewNode recordNode = new RecordPreviewNode(sobject.getUILabel(), getRecordLabel(record));
			recordNode.setParent(true);

			List<String> fields = Dtils.listOf(record.getValues().keySet());
			Collections.sort(fields);

			for (String attr : fields) {
				if (sobject.isValidField(attr) && record.getValue(attr) != null) {
					RecordPreviewNode node = new RecordPreviewNode(sobject.getField(attr).getUILabel(), record.getValue(attr));
					recordNode.addChild(node);
				}
			}

			nodes.add(recordNode);
		}

		return nodes;
	}

	/**
	 * Uses the first non-blank of Name, MasterLabel and DeveloperName, the fields the loader adds
	 * by default, and shows an empty label when all are blank.
	 */
	private String getRecordLabel(RecordPreview record) {
		String label = Dtils.firstNotBlank(record.getString("Name"), record.getString("MasterLabel"), record.getString("DeveloperName"));
		return Dtils.isBlank(label) ? "" : label;
	}
}
