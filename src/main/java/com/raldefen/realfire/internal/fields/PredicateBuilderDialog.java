/*
 * Shows a dialog holding one condition group for the named object, whose details come from the
 * connection's cache. The group is created without a change callback, and setSobject is called
 * right away, which shows the And/Or choice and adds the first row. On OK the joined condition
 * text is stored for getResult; Cancel leaves the result null.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PredicateBuilderDialog extends BaseDialog {

	private String result;
	private SalesforceConnection connection;
	private String sobjectName;
	private ConditionGroup group;
	
	public PredicateBuilderDialog(Shell shell, SalesforceConnection conn, String sobjectName) {
		super(shell, "PredicateBuilderDialog", true);
		this.connection = conn;
		this.sobjectName = sobjectName;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(UiUtils.createSingleColumnLayout());
		area.setLayoutData(UiUtils.createFillGridData());
		
		MarginDisposableComposite composite = new MarginDisposableComposite(area);
		
		// The object's cached details feed both the group and the title label below.
		SobjectDetails sobject = connection.getCachedObjectDetails(sobjectName);
		group = new ConditionGroup(composite, connection, sobject, null);
		group.setSobject(sobject);
		
		setTitle("Where Clause Builder - " + sobject.getUILabel());

		return area;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}
	
	@Override
	protected void okPressed() {
		// The clause is built before super.okPressed, because closing the dialog disposes the
		// widgets it reads.
		result = group.buildWhereClause();
		
		super.okPressed();
	}
	
	/**
	 * The joined condition text: empty when no row has a field chosen, null if OK was never
	 * pressed.
	 */
	public String getResult() {
		return result;
	}
}
