/*
 * Shows a prebuilt hierarchy as a fully expanded tree table inside a connection panel. The
 * requested record's row is highlighted and scrolled into view. Selected rows open as Salesforce
 * records through OpenRecordHandler.
 */
package com.raldefen.realfire.internal.view.recordhierarchy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.handler.OpenRecordHandler;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class HierarchyView extends Composite {

	private SalesforceConnection connection;
	private DatatableViewer<HierarchyNode> table;
	
	public HierarchyView(Composite parent, SalesforceConnection connection, SobjectDetails sobject, String parentField, 
			String recordId, HierarchyNode root) {
		super(parent, SWT.NONE);
		
		this.connection = connection;
		
		this.setLayout(UiUtils.createGridLayout(1, 0, 0));
		this.setLayoutData(UiUtils.createSingleColumnLayout());
		
		ConnectionPanel cp = new ConnectionPanel(this, connection);
		cp.setLayout(UiUtils.createGridLayout(1, 5, 0));
		cp.setLayoutData(UiUtils.createFillGridData());

		DatatableConfig<HierarchyNode> config = new DatatableConfig<>();
		config.setAutoSize(false);
		config.setHierarchical(true);
		config.setName(this.getClass().getCanonicalName());
		config.setActionHandler(this::fillContextMenu);
		config.setRowsListener(this::openRecords);
		// The name is blank for nodes without a record, such as a root that was never queried.
		config.addColumn("Name", ColumnType.text, 600, t -> t.getRecord() == null ? null : t.getRecord().getString("name") )
			.setBackgroundProvider(rec -> {
				// Ids are compared ignoring case, so the row for the requested record gets a light
				// yellow background.
				if(rec.getRecordId().equalsIgnoreCase(recordId)) {
					return UIResources.getColor("#FAFFBD");
				} else {
					return null;
				}
			});
		
		this.table = new DatatableViewer<>(cp, config);
		table.setItems(Dtils.listOf(root)); 
		table.expandAll();
		// The selection is cleared after expansion, so that no row starts selected and only the
		// reveal below positions the view.
		table.clearSelection();
		
		// A probe node with the same id equals the tree node, because equality uses only recordId.
		table.revealItem(new HierarchyNode(recordId, null));
		
		table.setLayoutData(UiUtils.createFillGridData());
	}
	
	/**
	 * Opens the table's current selection, not the list passed in, one record at a time.
	 */
	private void openRecords(List<HierarchyNode> nodes) {
		for (HierarchyNode node : table.getSelectedItems()) {
			new OpenRecordHandler().openSalesforceId(connection, node.getRecordId());
		}
	}
	
	private void fillContextMenu(MenuBuilder menu) {
		if(table.getSelectedItems().isEmpty()) {
			return;
		}
		menu.addAction(UiUtils.createAction("Open Record(s)", () -> openRecords(table.getSelectedItems())));
	}
	
	@Override
	protected void checkSubclass() {
		/*ignore*/
	}
	
	/**
	 * Depth-first search for an exact, case-sensitive id match. The first non-blank name found in
	 * the child subtrees is returned, and null is returned when no node matches. A match whose
	 * name is blank makes the search go on with the next sibling.
	 */
	public String findRecordName(HierarchyNode node, String recordId) {
		if(node.getRecordId().equals(recordId)) {
			// a lone root record is never queried, so it may have no record
			return node.getRecord() == null ? null : node.getRecord().getString("name");
		}
		
		if(node.getChildren() != null && !node.getChildren().isEmpty()) {
			for (HierarchyNode child : node.getChildren()) {
				String name = findRecordName(child, recordId);
				if(Dtils.isNotBlank(name)) {
					return name;
				}
			}
			
		}
		return null;
	}
}
