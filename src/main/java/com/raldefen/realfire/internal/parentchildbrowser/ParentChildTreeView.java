/*
 * Wraps a tree table whose input is a ParentChildRoot built from the given ids, and passes
 * selections to the listener supplied at construction. setRootIds rebuilds the tree only when the
 * joined id list differs from the one shown; reset clears the stored key to force a rebuild with
 * the same ids. The context menu can send the selection to the listener, open object views or
 * pages in the browser for the selected nodes, re-fetch the selected nodes in a background job,
 * and add shared menu entries.
 */
package com.raldefen.realfire.internal.parentchildbrowser;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.tree.TreeOptions;
import com.raldefen.realfire.internal.common.tree.TreeTableComposite;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildBase;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildRecord;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildRoot;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildSobject;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class ParentChildTreeView extends DisposableComposite {

	private SalesforceConnection connection;
	private List<String> rootIds = new ArrayList<>();
	private TreeTableComposite<ParentChildBase> treeViewer;
	/**
	 * Joined form of the ids currently shown; null forces the next setRootIds to rebuild.
	 */
	private String rootKey;
	/**
	 * Receives the selected nodes, both from the selection handler and from "View Records"; the
	 * panel supplies its showRoots method here.
	 */
	private Consumer<List<ParentChildBase>> listener;
	private Refresher jobRunner = new Refresher();
	
	public ParentChildTreeView(Composite composite, SalesforceConnection conn, Consumer<List<ParentChildBase>> listener) {
		super(composite);
		this.connection = conn;
		this.listener = listener;
		
		createTree(this);
	}

	private void createTree(Composite composite) {
		TreeOptions<ParentChildBase> options = new TreeOptions<ParentChildBase>();

		// The filter expands and searches only nodes whose children are loaded.
		options.setFilterPredicate(e -> hasLoadedChildren((ParentChildBase) e));
		options.setMenuHandler(this::fillContextMenu);
		// Whatever the tree reports through its selection handler goes straight to the listener,
		// which opens result tabs for it.
		options.setSelectionHandler(this::notifySelection);
		options.setCustomViewer(true);
		
		// Content and labels use two separate provider instances, each holding the same
		// connection.
		options.setContentProvider(new ParentChildTreeProvider(connection));
		options.setLabelProvider(new ParentChildTreeProvider(connection));
		
		treeViewer = new TreeTableComposite<ParentChildBase>(composite, options);
	}

	private boolean hasLoadedChildren(ParentChildBase e) {
		// Only a null child list counts as not loaded; an empty list that has been loaded still
		// passes the filter.
		if (e.getChildrenWithoutCheck() != null) {
			return true;
		}
		
		return false;
	}

	private void notifySelection(List<ParentChildBase> selected) {
		listener.accept(selected);
	}
	
	private void fillContextMenu(MenuBuilder m) {
		// With nothing selected the menu gets no entries from this view.
		if (treeViewer.getSelectedItems().isEmpty()) {
			return;
		}

		m.addItem("View Records", () -> notifySelection(treeViewer.getSelectedItems()));
		
		m.addSubmenu("Open Other", null, sm -> {
			sm.addItem("Open Object", () -> openSobjects(treeViewer.getSelectedItems()));
		});

		m.addSubmenu("Open Salesforce UI", null, sm -> {
			sm.addItem("View Page", () -> openSalesforcePages(treeViewer.getSelectedItems()));
		});

		m.addSeparator();
		m.addItem("Refresh", () -> refreshDetails());

		m.addSeparator();
        ContextMenuPopulator.populateWithCallback(treeViewer.getViewer2(), m, treeViewer.getSelectedItem(), UiUtils.filterByType(treeViewer.getSelectedItems(), Object.class), null);
	}

	private void openSobjects(List<ParentChildBase> selectedItems) {
		// Each object name is opened once: three selected records of the same object open one
		// view, and nodes without an object name are skipped.
		selectedItems.stream()
			.map(ParentChildBase::getSobjName)
			.filter(Objects::nonNull)
			.distinct()
			.forEach(e -> ExplorerActions.instance.openObject(connection, e));

	}

	private void openSalesforcePages(List<ParentChildBase> selectedItems) {
		for (ParentChildBase parent: selectedItems) {
			// Only object nodes and record nodes have a page to open; other node kinds are
			// ignored.
			if (parent instanceof ParentChildSobject) {
				connection.openObjectNewPages(Dtils.listOf(((ParentChildSobject)parent).getSobjName()));
			} else if (parent instanceof ParentChildRecord) {
				connection.openPath(((ParentChildRecord)parent).getRecord().getId());
			}
		}
	}

	private void refreshDetails() {
		// The selection is taken on the UI thread before the job starts, so the background work
		// uses this snapshot even if the selection changes.
		List<ParentChildBase> selected = treeViewer.getSelectedItems();
		
		jobRunner.run(this, "Refreshing Details...", m -> {
			for (ParentChildBase element: selected) {
				// Each selected node loses its children and is fetched again, one after another,
				// inside the same job.
				element.clearChildren();
				element.fetchDetails(m);
			}
		});
	}

	public void setRootIds(List<String> rootIds) {
		// Skip rebuilding the tree when the same ids are already shown
		if (Dtils.emptyIfNull(rootIds == null ? null: Dtils.join(rootIds)).equals(Dtils.emptyIfNull(rootKey))) {
			return;
		}
		this.rootIds = rootIds;
		rootKey = Dtils.join(rootIds);
		
		ParentChildRoot root = new ParentChildRoot(rootIds);
		root.setConn(connection);
		root.setViewer(treeViewer.getViewer2());

		// A new root object is built on every change, so earlier loaded children are dropped. The
		// root gets the connection and the viewer before it becomes the input.
		treeViewer.setInput(root);
		
		// Expanding makes the viewer ask the provider for children of the expanded nodes, which
		// starts their background fetches.
		treeViewer.expandToLevel(3);
	}

	public void reset() {
		// Clearing the key makes the following setRootIds call rebuild even though the ids are
		// unchanged.
		rootKey = null;
		setRootIds(rootIds);
	}

}
