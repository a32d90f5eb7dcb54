/*
 * Shows a tree of metadata types for picking deployment components and passes the chosen nodes to
 * a callback. The constructor and setConnections both rebuild the top level from a
 * MetadataTypeCatalog. They then start a background job that lists each foldered type's folders on
 * the org chosen by the mode and swaps them in as children, refreshing each node on the UI thread.
 * Selection changes and the menu's List Components item both hand the selected nodes to the
 * listener.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.tree.TreeOptions;
import com.raldefen.realfire.internal.common.tree.TreeTableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ComponentTreePane extends MarginDisposableComposite {
	private static final String SELECTED = "Selected";
	private static final String WILDCARDS = "Wildcards";

	private MetadataTypeCatalog selection = new MetadataTypeCatalog();
	private SfdcConn sourceConn;
	private SfdcConn targetConn;
	private ComponentPickerMode options;
	private TreeTableComposite<ComponentNode> tree;
	private Consumer<List<ComponentNode>> listener;
	private Map<String, Boolean> expandedFolders = new HashMap<String, Boolean>();
	

	public ComponentTreePane(final Composite p, SfdcConn sourceConn, SfdcConn targetConn, ComponentPickerMode options,
			Consumer<List<ComponentNode>> listener) {
		super(p);
		this.sourceConn = sourceConn;
		this.targetConn = targetConn;
		this.options = options;
		this.listener = listener;

		createTree();

		refresh();
	}

	private void createTree() {
		TreeOptions<ComponentNode> options = new TreeOptions<>();
		options.setCustomViewer(true);
		options.setMenuHandler(this::addMenuItems);
		options.setSelectionHandler(this::notifyListener);
		options.setTextFunction(c -> c.getName());
		// Blank-named nodes are the separators built in buildItems, so they get no icon.
		options.setImageFunction(c -> Dtils.isBlank(c.getName()) ? null : "metadata_folder.png");

		tree = new TreeTableComposite<>(this, options);
	}

	private void refresh() {
		tree.setItems(buildItems());
	}

	private List<ComponentNode> buildItems() {
		// With neither org connected the tree is emptied and no folder job starts.
		if (sourceConn == null && targetConn == null) {
			return new ArrayList<>();
		}

		List<ComponentNode> items = new ArrayList<>();
		
		if (this.options.isPickable()) {
			items.add(new ComponentNode(SELECTED));
		}
		
		if (this.options.isAddable()) {
			items.add(new ComponentNode(WILDCARDS));
		}
		
		// A blank separator follows the header rows only when at least one header was added.
		if (!items.isEmpty()) {
			items.add(new ComponentNode(""));
		}
		
		// Start with apex components...
		for (String s : selection.getApexLabels()) {
			items.add(new ComponentNode(s));
		}

		// then show tree fo components
		List<ComponentNode> folders = new ArrayList<>();
		// This separator is added in all cases, so the type list is always set off from the apex
		// labels.
		items.add(new ComponentNode(""));
		ComponentNode parent = null;
		for (String s : selection.getTypeLabels()) {
			ComponentNode n = new ComponentNode(s.trim());
			// A label indented by four spaces becomes a child of the last top-level label; labels
			// "X" then "    Y" put Y under X. The untrimmed label is tested, and an indented label
			// seen before any top-level one is placed at the top level.
			if (s.startsWith("    ") && parent != null) {
				parent.addChild(n);
			} else {
				MetadataType mt = MetadataType.isValid(s) ? MetadataType.getType(s) : null;
				if (mt != null && mt.isFolderedType()) {
					folders.add(n);
					n.setFolder(true);
				}
				items.add(n);
				parent = n;
			}
		}
		
		// Fetch components hieraarhy in background
		fetchFolders(folders);
		
		return items;
	}

	private void fetchFolders(List<ComponentNode> folders) {
		
		UiUtils.createJob("Fetching Folders...", m -> {
			m.beginTask("", folders.size());
			
			for (ComponentNode n : folders) {
				// The node's name is a foldered type's label, looked up as an enum constant; its
				// folder type is what gets listed.
				MetadataType parentType = MetadataType.valueOf(n.getName()).getFolderType();
				SfdcConn conn = selectConn();
				String ns = conn.getOrgNamespace();
				MetadataListReq request = new MetadataListReq(parentType);
				// Only components local to the connected org's namespace are kept, sorted by name,
				// and each child node is tagged with the folder type.
				List<ComponentNode> children = conn.getMetadataList(Dtils.listOf(request), false).getComponents()
						.stream().filter(c -> c.isOrgLocal(ns))
						.sorted(TypeUtils.compare(MetadataResource::getName))
						.map(c -> new ComponentNode(c.getName()).setType(parentType))
						.collect(Collectors.toList());
				
				n.setChildren(children);
				
				// Children are replaced on the job thread, but SWT widgets may only be refreshed
				// on the UI thread.
				UiUtils.runOnUiThread(() -> {
					tree.refreshItem(n);
				});

				m.worked(1);
			}
		});
	}

	private SfdcConn selectConn() {
		// Both delete modes list folders from the target org; every other mode uses the source
		// org.
		return (this.options == ComponentPickerMode.post_delete || this.options == ComponentPickerMode.pre_delete)
				? targetConn : sourceConn;
	}

	private void notifyListener(List<ComponentNode> items) {
		listener.accept(items);
	}

	private void addMenuItems(MenuBuilder menu) {
		List<ComponentNode> items = tree.getSelectedItems();
		
		if (!this.tree.hasSelection()) {
			return;
		}
		
		menu.addItem("List Components", () -> notifyListener(items));
		if (items.size() == 1 && items.get(0).isFolder()) {
			// Reruns the folder job for just this node, replacing its children with a fresh
			// listing.
			menu.addItem("Refresh Foldres", () -> fetchFolders(Dtils.listOf(items.get(0))));
		}
	}

	public void setConnections(SfdcConn sourceConn, SfdcConn targetConn) {
		this.sourceConn = sourceConn;
		this.targetConn = targetConn;
	
		refresh();
	}

	public MetadataTypeCatalog getSelection() {
		return selection;
	}
}
