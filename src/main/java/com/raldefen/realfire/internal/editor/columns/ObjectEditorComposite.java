/*
 * Hosts the editor for one object of a connection: a vertical sash split evenly between a
 * parent-fields panel on top and a child-fields tab below. Both panels are built lazily on the
 * first execute call, and each is executed right after it is created; showTab then moves focus to
 * one of them.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorTab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ObjectEditorComposite extends MarginDisposableComposite implements Executable {
	private ParentFieldsPanel fieldsPanel;
	private SalesforceConnection connection;
	private String objectName;
	private ChildFieldsTab childFieldsPanel;

	public ObjectEditorComposite(Composite parent, SalesforceConnection connection, String objectName) {
		super(parent);
		this.connection = connection;
		this.objectName = objectName;
	}

	@Override
	public void execute() {
		// A non-null panel means the sash already exists, so repeated execute calls do nothing
		// instead of adding a second split.
		if (fieldsPanel != null) {
			return;
		}

		GridSashForm sash = new GridSashForm(this, SWT.VERTICAL);
		fieldsPanel = new ParentFieldsPanel(sash, connection, objectName);
		fieldsPanel.execute();

		childFieldsPanel = new ChildFieldsTab(sash, connection, objectName);
		childFieldsPanel.execute();

		sash.applyWeights(1, 1);
		layout();
	}

	/**
	 * Call execute first, since both panels are only created there. Any tab other than
	 * child_fields focuses the parent-fields panel.
	 */
	public void showTab(ObjectEditorTab tab) {
		if (tab == ObjectEditorTab.child_fields) {
			childFieldsPanel.setFocus();
		} else {
			fieldsPanel.setFocus();
		}
	}
}
