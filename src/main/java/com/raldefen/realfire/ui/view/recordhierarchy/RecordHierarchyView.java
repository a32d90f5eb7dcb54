/*
 * Shows a record hierarchy whose content is rebuilt on every setInput call. createPartControl only
 * makes an empty one-column container, and setInput depends on it. setInput clears the container,
 * builds a HierarchyView that fills it, renames the part from the object and the record name found
 * in the node tree, then lays the container out again.
 */
package com.raldefen.realfire.ui.view.recordhierarchy;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.recordhierarchy.HierarchyNode;
import com.raldefen.realfire.internal.view.recordhierarchy.HierarchyView;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecordHierarchyView extends RfeViewPart {

	public static final String ID = "com.raldefen.ui.view.recordhierarchy.RecordHierarchyView";

	/**
	 * Created in createPartControl; each setInput replaces its only child.
	 */
	private Composite container;
	
	public RecordHierarchyView() {
	}


	@Override
	public void createPartControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(UiUtils.createGridLayout(1, 0, 5));
		createActions();
		initializeToolBar();
		initializeMenu();
	}

	
	public void setInput(SalesforceConnection conn, SobjectDetails object, String fieldname, String recordId, HierarchyNode node) {
		// Removing the old children first keeps one hierarchy in the container, so repeated calls
		// replace content instead of stacking it.
		UiUtils.disposeChildren(container);
		HierarchyView view = new HierarchyView(container, conn, object, fieldname, recordId, node);
		view.setLayoutData(UiUtils.createFillGridData());
		
		// The record name comes from the new view's lookup of recordId in node, e.g. object
		// Account and name Acme give "Record Hierarchy - Account - Acme".
		setPartName("Record Hierarchy - " + object.getName() + " - " + view.findRecordName(node, recordId));
		// The child is added after the container was first laid out, so it needs a new layout pass
		// to get its size.
		container.layout();
	}
	
	private void createActions() {
	}

	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
	}

	private void initializeMenu() {
		IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
	}

}
