/*
 * View that lists recently opened files in a one-column table backed by the shared RecentFiles
 * service. It lets the user open entries or remove them from the list without touching the files
 * on disk. createPartControl builds the table from the service's items unless the license
 * restricts the feature, and RecentFiles_Updated events then refresh the table on the UI thread.
 * Selecting a row opens its file. The context menu offers open and delete actions for the selected
 * rows, and the toolbar actions use the same delete paths as the menu.
 */
package com.raldefen.realfire.ui.view.recentfiles;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.io.File;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.ResourceManager;

/***
 * Lists recently opened files.
 */
@SuppressWarnings("restriction")
public class RecentFilesView extends RfeViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.recentfiles.RecentFilesView";

	/**
	 * Every list change goes through this shared service, and the table reads its rows from it.
	 */
	private RecentFiles service = RecentFiles.instance;
	private EventSubscriptions subs = new EventSubscriptions();

	private Action actionDelete, actionDeleteAll;
	private DatatableViewer<RecentFileItem> datatable;

	/**
	 * The constructor.
	 */
	public RecentFilesView() {
		// Subscribed in the constructor, before createPartControl runs, so handleUpdates must cope
		// with a table that does not exist yet.
		subs.subscribe(EventType.RecentFiles_Updated, event -> handleUpdates());

		addPartPropertyListener(evt -> System.out.println(evt));
	}

	@Override
	public void dispose() {
		subs.unsubscribe();

		super.dispose();
	}

	private void handleUpdates() {
		// Runs on the UI thread. The disposed-or-null check covers events that arrive before the
		// table is built, after dispose, or when the license branch never created the table.
		UiUtils.runOnUiThread(() -> {
			if (!UiUtils.isDisposedOrNull(datatable)) {
				datatable.refreshAll();
			}
		});
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {

		MarginDisposableComposite mainPanel = new MarginDisposableComposite(parent, SWT.NONE);

		// Restricted licenses get only a message panel: datatable stays null and no toolbar
		// actions are added.
		if (LicenseGuard.instance.isPackageXmlRestricted()) {
			new TitledPanel(mainPanel, "Recent Files feature is available in Essential+ editions");

			return;
		}

		DatatableConfig<RecentFileItem> config = new DatatableConfig<>();
	
		config.setName(getClass().getCanonicalName());
		config.setActionHandler(this::addMenuItems);
		config.setRowsListener(this::handleSelection);
		config.addColumnWithImage("Name", ColumnType.text, 700, v -> v.getFile(), v -> ImageProvider.imageFor(v));
		
		// The table is filled with the service's current items, and later changes arrive through
		// RecentFiles_Updated events.
		datatable = new DatatableViewer<>(mainPanel, config);
		datatable.setItems(service.getItems());

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private String getType(String name) {
		File file = new File(name);
		if (!file.exists()) {
			return null;
		}

		return file.isDirectory() ? "Folder" : "File";
	}

	private void handleSelection(List<RecentFileItem> items) {
		// An empty selection does nothing, and otherwise only the first selected row is opened.
		if (items.isEmpty()) return;

		RecentFileItem selected = items.get(0);
		if (selected != null) {
			RecentFiles.instance.open(selected.getFile());
		}
	}

	private void addMenuItems(MenuBuilder menuMgr) {
		if (datatable.hasSelection()) {
			// The selection is captured when the menu is built, so the open actions act on the
			// rows selected at that moment.
			List<RecentFileItem> items = datatable.getSelectedItems();

			menuMgr.addAction(UiUtils.createAction("Open File(s)", () -> {
				items.forEach(item -> UiUtils.openFileInEditor2(item.getFile()));
			}));

			menuMgr.addAction(UiUtils.createAction("Open File(s) in System", () -> {
				items.forEach(item -> UiUtils.openFileOrEditor(item.getFile()));
			}));

			menuMgr.addAction(UiUtils.createAction("Open Folder(s)", () -> {
				items.forEach((item) -> UiUtils.openPathInDesktop(item.getFile()));
			}));

			menuMgr.addContribution(new Separator());

			menuMgr.addAction(UiUtils.createAction("Delete", () -> {
				deleteSelected();
			}));
		}

		// Delete All and Clean Up are offered even when no row is selected.
		menuMgr.addAction(UiUtils.createAction("Delete All", () -> {
			deleteAll();
		}));
		
		menuMgr.addContribution(new Separator());
		menuMgr.addAction(UiUtils.createAction("Clean Up", () -> RecentFiles.instance.cleanup()));
	}

	private void createActions() {

		actionDelete = new Action("Delete Selected",
				ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/progress_rem.gif")) {
			@Override
			public void run() {
				deleteSelected();
			}
		};

		actionDeleteAll = new Action("Clear History",
				ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/progress_remall.gif")) {
			@Override
			public void run() {
				deleteAll();
			}
		};
	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();

		toolbarManager.add(actionDelete);
		toolbarManager.add(actionDeleteAll);
	}

	/**
	 * Initialize the menu. (no menu)
	 */
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	/**
	 * Setting the focus to the viewer.
	 */
	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logFocus(this.getClass());
		UiUtils.setFocusQuietly(datatable);
	}

	final void deleteSelected() {
		List<RecentFileItem> items = datatable.getSelectedItems();

		if (items.isEmpty()) {
			return;
		}

		// The prompt includes the row count, so selecting 3 rows asks to remove "selected 3 recent
		// files". Cancelling leaves both the service and the table unchanged.
		if (!UiUtils.askQuestion("Remove selected Recent files?", "Are you sure you want to remove selected "
				+ items.size() + " recent files?" + "\n\nNote: Actual files will not be deleted.")) {
			return;
		}

		// Each item is removed from the service and from the viewer, so the table drops the rows
		// without a full reload.
		for (RecentFileItem item : items) {
			service.remove(item.getFile());

			datatable.getTree().setFocus();
			datatable.getViewer3().remove(item);
		}

		// After removal, the selection moves to the first remaining item, or is cleared when the
		// list is now empty.
		if (!service.getItems().isEmpty()) {
			datatable.setSelectedItem(service.getItems().get(0));
		} else {
			datatable.clearSelection();
		}

		datatable.refreshAll();
	}

	final void deleteAll() {
		// No question is asked when the list is already empty.
		if (service.getItems().isEmpty()) return;

		if (UiUtils.askQuestion("Remove all Recent files?",
				"Are you sure you want to remove all recent files?" + "\n\nNote: Actual files will not be deleted.")) {
			
			service.clear();
			datatable.refreshAll();
		}
	}
}
