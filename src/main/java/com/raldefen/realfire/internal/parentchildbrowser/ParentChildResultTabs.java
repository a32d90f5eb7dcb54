/*
 * For the tree nodes chosen in the browser, opens closable grid tabs, one per object type, each
 * running a query built from the node. openTabs creates the tab folder on first use, replacing
 * whatever tabHost held, then indexes the open tabs by the node id stored in their data, so a node
 * that already has a tab is just reselected. buildWhereClauses turns nodes into pairs of object
 * name and where clause: record nodes contribute ids for an id-in clause, child-relation nodes
 * contribute field-equals-parent clauses, and both kinds for the same object are joined with "or".
 */
package com.raldefen.realfire.internal.parentchildbrowser;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildBase;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildChild;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildChildren;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildParents;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildRecord;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildRoot;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildSobject;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

public class ParentChildResultTabs extends DisposableComposite {

	private SalesforceConnection connection;

	private Composite tabHost;

	private ContentTabFolder tabFolder;
	
	public ParentChildResultTabs(Composite composite, SalesforceConnection conn) {
		super(composite);
		this.connection = conn;
		this.tabHost = new DisposableComposite(this);
	}

	public void openTabs(List<ParentChildBase> roots) {
		if (tabFolder == null) {
			UiUtils.disposeChildren(tabHost);
			tabFolder = new ContentTabFolder(tabHost);
			
			tabHost.layout();
		}

		// Maps node id to its tab. Tabs without an "id" data value are left out, so they are never
		// reselected. If several tabs share an id, the last one in the folder wins.
		Map<String, CTabItem> existingTabs = new HashMap<>();
		for (CTabItem tab: tabFolder.getItems()) {
			if (tab.getData("id") != null) {
				existingTabs.put(String.valueOf(tab.getData("id")), tab);
			}
		}
		
		for (ParentChildBase root: roots) {
			if (existingTabs.containsKey(root.getId())) {
				tabFolder.setSelection(existingTabs.get(root.getId()));
				continue;
			}
			
			// Each node is turned into queries on its own, so every tab belongs to exactly one
			// node. A node that yields no clauses, such as the tree root, opens nothing.
			List<Pair<String, String>> result = buildWhereClauses(Dtils.listOf(root));
			if (result.isEmpty()) {
				continue;
			}

			for (Pair<String, String> query: result) {
				// The grid starts its query at once. The select is built from the connection's
				// cached description of the object named on the left of the pair, plus the where
				// clause on the right.
				SoqlDataGrid dataGrid = new SoqlDataGrid(tabFolder, null, true);
				dataGrid.runSoql(connection, ScriptExecutor.buildSelectWhere(connection.getCachedObjectDetails(query.getLeft()), query.getRight()));

				CTabItem tabItem = tabFolder.addTab(query.getLeft(), "object_standard.png", null, dataGrid);
				tabItem.setShowClose(true);
				// Tagging the tab with the node id lets a later openTabs call find it and reselect
				// it instead of opening a duplicate.
				tabItem.setData("id", root.getId());
				tabFolder.setSelection(tabItem);
				// Recording the tab right away means that if the same node appears again later in
				// roots, it is reselected rather than opened twice.
				existingTabs.put(root.getId(), tabItem);
			}
		}
	}
	
	private List<Pair<String, String>> buildWhereClauses(List<ParentChildBase> roots) {
		MultiMap<String, String> idsBySobject = new MultiMap<String, String>();
		MultiMap<String, String> childClauses = new MultiMap<>();
		
		for (ParentChildBase root: roots) {
			// The root node stands for the whole tree and contributes no query.
			if (root instanceof ParentChildRoot) {
				continue;
			}
		
			// These checks are separate ifs rather than else-ifs, so a node that is an instance of
			// several of these types adds to every matching map.
			if (root instanceof ParentChildSobject) {
				idsBySobject.putAll(((ParentChildSobject)root).getSobjName(), ((ParentChildSobject)root).getIds());	
			}
			
			if (root instanceof ParentChildRecord) {
				idsBySobject.put(((ParentChildRecord)root).getEffectiveSobjName(), ((ParentChildRecord)root).getRecord().getId());	
			}
			
			if (root instanceof ParentChildParents) {
				List<ParentChildBase> children = root.getChildren();
				if (children != null) {
					for (ParentChildBase e: children) {
						// The cast assumes every child of a parents node is a ParentChildRecord;
						// any other child type would throw here.
						idsBySobject.put(((ParentChildRecord)e).getEffectiveSobjName(), ((ParentChildRecord)e).getRecord().getId());
					}
				}
			}

			if (root instanceof ParentChildChild) {
				ParentChildChild child = (ParentChildChild) root;
				// Example: a child of object Child linked by field ParentRef to parent P1 adds
				// "ParentRef = 'P1'" under the key Child.
				childClauses.put(child.getChildSobject(), child.getFieldInChild() + " = '" + child.getParentId() + "'");
			}

			if (root instanceof ParentChildChildren) {
				List<ParentChildBase> children = root.getChildren();
				if (children != null) {
					for (ParentChildBase e: children) {
						ParentChildChild child = (ParentChildChild) e;
						childClauses.put(child.getChildSobject(), child.getFieldInChild() + " = '" + child.getParentId() + "'");
					}
				}
			}
		}

		List<Pair<String, String>> result = new ArrayList<>();

		// The TreeSet merges the object names from both maps without duplicates and opens the tabs
		// in sorted name order.
		Set<String> sobjectNames = new TreeSet<>();
		sobjectNames.addAll(idsBySobject.keySet());
		sobjectNames.addAll(childClauses.keySet());
		
		for (String sobjectName: sobjectNames) {
			List<String> clauses = new ArrayList<>();
			// Example: object X with ids A1 and A2 and a child clause "F = 'P1'" gets an id-in
			// clause built from A1 and A2, and the two clauses are joined as "<id clause> or F =
			// 'P1'".
			if (idsBySobject.cotainsKey(sobjectName) && idsBySobject.get(sobjectName) != null) {
				clauses.add("id in " + Dtils.joinAsInClause(idsBySobject.get(sobjectName)));
			}

			if (childClauses.cotainsKey(sobjectName)) {
				clauses.add(Dtils.join(childClauses.get(sobjectName), " or "));
			}

			if (!clauses.isEmpty()) {
				result.add(new Pair<>(sobjectName, Dtils.join(clauses, " or ")));
			}
		}
		
		return result;
	}

	
}
