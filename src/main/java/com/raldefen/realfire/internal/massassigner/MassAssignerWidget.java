/*
 * Builds a tabbed panel for one connection with three tabs. Two are PermAssignmentPanel tabs that
 * differ only in their ProsetType, and the third is a GroupAssignerPanel. All tabs are added in
 * the constructor, and the permission set tab is selected at the end.
 */
package com.raldefen.realfire.internal.massassigner;

import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.massassigner.groups.GroupAssignerPanel;
import com.raldefen.realfire.internal.massassigner.permsets.PermAssignmentPanel;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;

import org.eclipse.swt.widgets.Composite;

public class MassAssignerWidget extends ConnectionPanel {

	/**
	 * Created in a field initializer, which runs after the super constructor, so this composite
	 * already exists as the folder's parent.
	 */
	private ContentTabFolder tabFolder = new ContentTabFolder(this);
	
	public MassAssignerWidget(Composite composite, SalesforceConnection connection) {
		super(composite, connection);
		
		tabFolder.addTab("Permission Sets", "overview_obj.gif", 
				new PermAssignmentPanel(tabFolder, connection, ProsetType.permset));
		tabFolder.addTab("Permission Set Licenses", "overview_obj.gif", 
				new PermAssignmentPanel(tabFolder, connection, ProsetType.permset_license));
		tabFolder.addTab("Groups/Queues", "group.png", 
				new GroupAssignerPanel(tabFolder, connection));
		
		// Uses the same label string that was passed to addTab for the first tab.
		tabFolder.selectTab("Permission Sets");
	}
}
