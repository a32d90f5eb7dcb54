/*
 * Lays out a toolbar above a horizontal sash, with the record tree on the left and a details area
 * on the right. Starting ids come from the constructor, an id dialog or a query run in the
 * background; each path replaces recordIds and calls showFirstPage, which hands at most pageSize
 * ids to the tree and reports the counts on the toolbar. Tree selections come back through the
 * showRoots callback, which swaps the placeholder label for result tabs the first time.
 * Preview-field settings are edited in a dialog and written to the shared settings store.
 */
package com.raldefen.realfire.internal.parentchildbrowser;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.SoqlPickerDialog;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.OpenRecordsDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildBase;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildBrowserSettings;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewDialog;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewSettings;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ParentChildBrowserPanel extends ConnectionPanel {
	/**
	 * Largest number of root ids given to the tree at once; only the first page is ever shown, and
	 * the status line tells how many ids were left out.
	 */
	private int pageSize = 500;
	
	private ActionToolBar toolbar;
	private SalesforceConnection connection5;
	private ParentChildTreeView treeView;
	/**
	 * The full list of starting ids. Each selection path replaces it as a whole rather than adding
	 * to it.
	 */
	private List<String> recordIds = new ArrayList<>();
	private Refresher jobRunner = new Refresher();
	
	private Composite detailsHost;
	
	private ParentChildResultTabs resultTabs;
	private GridSashForm treeContainer;

	/**
	 * The last query accepted in the picker, handed back to it so the dialog reopens with that
	 * text.
	 */
	private String soql;
	
	public ParentChildBrowserPanel(Composite composite, SalesforceConnection conn, List<String> list) {
		super(composite, conn);
		this.connection5 = conn;
		this.recordIds = UiUtils.nullToEmptyList(list);
		
		// The toolbar must exist before initRoots, since showFirstPage writes its status message
		// there; the inner composite must exist too, because showFirstPage uses treeView.
		buildToolbar(this);
		createInnerComposite(this);
		
		initRoots();
	}

	private void initRoots() {
		if (Dtils.isNotBlank(recordIds)) {
			showFirstPage();
		}
	}

	private void createInnerComposite(Composite composite) {
		treeContainer = new GridSashForm(composite, SWT.HORIZONTAL);

		// showRoots is the tree's listener: whatever nodes the tree reports are opened as result
		// tabs on the right.
		treeView = new ParentChildTreeView(treeContainer, connection5, this::showRoots);
		detailsHost = new MarginDisposableComposite(treeContainer);
		
		Label info = new Label(detailsHost, SWT.NONE);
		info.setText("No details to show. Please double click any of the tree node or select 'View Records' from context menu");
		info.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		
		treeContainer.applyWeights(1, 2);
	}

	
	private void showRoots(List<ParentChildBase> roots) {
		getResultTabs().openTabs(roots);
		// Lays out the details area again so the tabs created or changed in openTabs get sized and
		// shown.
		detailsHost.layout();
	}

	private ParentChildResultTabs getResultTabs() {
		if (resultTabs == null) {
			// On first use this removes the placeholder label from detailsHost. Later calls reuse
			// the same tabs, so the label never comes back.
			UiUtils.disposeChildren(detailsHost);
			resultTabs = new ParentChildResultTabs(detailsHost, connection5);
		}
		return resultTabs;
	}	

	private void buildToolbar(Composite composite) {
		toolbar = new ActionToolBar(composite);

		toolbar.addMenuItem("Select Records", "Allows you to select the starting records", m -> {
			m.addItem("By Ids", () -> selectByIds());
			m.addItem("By Soql", () -> selectBySoql());
		});

		toolbar.addReloadItem(() -> refresh());
		toolbar.addSeparator();

		toolbar.addMenuItem("Settings", "thread_view.gif", m -> {
			m.addItem("Manage Preview Fields", () -> managePreviewFields());
		});
		toolbar.addSeparator();

		toolbar.addBlankStatusLabel();
	}

	private void managePreviewFields() {
		ParentChildBrowserSettings settings = ParentChildBrowserSettingsStore.instance.getSettings();
		RecordPreviewSettings lsettings = new RecordPreviewSettings().setEntries(settings.getAdditionalFields());

		RecordPreviewDialog dialog = new RecordPreviewDialog(UiUtils.getModalShell(), "Parent/Child Browser Preview Fields", null, lsettings);
		// Any return code other than zero from the dialog leaves the stored settings as they were.
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}

		// The settings object came from the store and is changed in place; setSettings then writes
		// it to disk and drops the store's per-object field lookup so it is rebuilt.
		settings.setAdditionalFields(dialog.getSettings().getEntries());
		ParentChildBrowserSettingsStore.instance.setSettings(settings);
	}
	
	private void selectBySoql() {
		SoqlPickerDialog dialog = new SoqlPickerDialog(UiUtils.getModalShell(), connection5, false, soql);
		
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}
		soql = dialog.getSoql();
		
		// The query runs in the background with progress monitor m. Records with a blank id are
		// dropped, and only the ids are kept.
		jobRunner.run(this, "Fetching Details...", m -> {
			recordIds = connection5.querySoqlState(new SoqlQueryState(connection5, soql), m)
					.getRecords()
					.stream()
					.filter(e -> Dtils.isNotBlank(e.getId()))
					.map(SfdcRecord::getId)
					.collect(Collectors.toList());

			// showFirstPage touches widgets, so it is sent back to the UI thread rather than run
			// inside the background job.
			UiUtils.runOnUiThread(this::showFirstPage);
		});
		
	}

	/**
	 * An empty recordIds shows no roots, because the partition of an empty list has no pages.
	 */
	private void showFirstPage() {
		// Example: 1200 ids with pageSize 500 gives three partitions, and the first, holding 500
		// ids, becomes the page. The empty check is needed because get(0) on an empty partition
		// would fail.
		List<String> page = recordIds.isEmpty() ? recordIds : Lists.partition(recordIds, pageSize).get(0);
		treeView.setRootIds(page);
		
		// With 1200 ids the status reads "Showing 500 of 1200 root Records". With 300 ids the page
		// is the whole list, so it reads "Showing 300 root Records".
		if (page.size() != recordIds.size()) {
			toolbar.setStatusMessage("Showing " + page.size() + " of " + recordIds.size() + " root Records");
		} else {
			toolbar.setStatusMessage("Showing " + recordIds.size() + " root Records");
		}
	}
	
	private void refresh() {
		// Rebuilds the tree for the current page of ids even when they have not changed.
		treeView.reset();
		
		
	}

	private void selectByIds() {
		// The dialog opens with the current ids, one per line, so the user edits the existing
		// selection.
		OpenRecordsDialog dialog = new OpenRecordsDialog(UiUtils.getModalShell(), connection5, Dtils.join(recordIds, "\n"));
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}
		
		recordIds = dialog.getRecordIds();
		showFirstPage();
	}
	
}
