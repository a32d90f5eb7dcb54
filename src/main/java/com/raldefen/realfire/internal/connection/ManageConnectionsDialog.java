/*
 * Builds a resizable dialog with a table of the connections from ConnectionService.instance and a
 * column of New, Edit, Rename and Delete buttons beside it. Each action reads the single selected
 * row and passes the connection to another dialog or to ConnectionActions. It then calls refresh,
 * which reloads the list from the service and works out again which buttons are enabled. The
 * viewer and the three selection-bound buttons are fields because the actions and updateButtons
 * use them after createDialogArea has built them. None of those methods may run before the dialog
 * area exists.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.license.check.LicenseGuard;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Lists the saved connections with their user, org type and state, and lets the user add, edit,
 * rename and delete them. Every change goes through ConnectionService, as from the explorer.
 */
public class ManageConnectionsDialog extends TitleAreaDialog {
	/**
	 * Created in createDialogArea. Its elements are the connection objects themselves, which
	 * getSelected and the column labels cast back.
	 */
	private TableViewer viewer;
	/**
	 * Edit, rename and delete act on the selected row, so these buttons are enabled only while a
	 * row is selected. New needs no field, since it is never enabled or disabled.
	 */
	private Button editButton;
	private Button renameButton;
	private Button deleteButton;

	public ManageConnectionsDialog(Shell parentShell) {
		super(parentShell);
		// Adds SWT.RESIZE to the default style so the dialog can be resized away from the initial
		// 800 by 500 pixels.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Manage Connections");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(800, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Connections");
		setMessage("Add, edit, rename or delete Salesforce connections.");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Two columns of unequal width: the table takes the first and grows both ways, and the
		// buttons take the second at their natural width.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// SWT.SINGLE limits the selection to one row, which is why getSelected can take just the
		// first element.
		viewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// ArrayContentProvider accepts the Object array that refresh sets as input.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		addColumn("Name", 220, SalesforceConnection::getName);
		addColumn("Username", 220, c -> c.getConfig().getUsername());
		// A connection without an org type shows an empty cell instead of failing on the null.
		addColumn("Org Type", 110, c -> c.getConfig().getOrgType() == null ? "" : c.getConfig().getOrgType().getUILabel());
		// A connection that is not connected shows an empty cell rather than No.
		addColumn("Connected", 90, c -> c.isConnected() ? "Yes" : "");

		Composite buttons = new Composite(container, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		// Calls the private Runnable overload below, not the dialog's button-bar createButton.
		createButton(buttons, "New...", this::newConnection);
		editButton = createButton(buttons, "Edit...", this::editConnection);
		renameButton = createButton(buttons, "Rename...", this::renameConnection);
		deleteButton = createButton(buttons, "Delete", this::deleteConnection);

		// Selection changes run updateButtons again, and a double-click takes the same path as the
		// Edit button.
		viewer.addSelectionChangedListener(e -> updateButtons());
		viewer.addDoubleClickListener(e -> editConnection());
		// Fills the table and sets the first button state. Nothing is selected yet, so Edit,
		// Rename and Delete start disabled.
		refresh();
		return area;
	}

	/**
	 * Adds one column whose cell text is the function applied to the row's connection. The cast
	 * holds because refresh only sets input taken from the service's list of connections.
	 */
	private void addColumn(String title, int width, Function<SalesforceConnection, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((SalesforceConnection) element);
			}
		});
	}

	/**
	 * Creates a push button that fills its column's width and runs the action on every selection
	 * event.
	 */
	private Button createButton(Composite parent, String label, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The button bar gets only a Close button, with no OK or Cancel.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The base Dialog handles only OK and Cancel here, so Close is closed explicitly. Any
		// other id still goes to the base handling.
		if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	private SalesforceConnection getSelected() {
		IStructuredSelection selection = viewer.getStructuredSelection();
		// Returns null when nothing is selected, and every action checks for that before going on.
		return selection.isEmpty() ? null : (SalesforceConnection) selection.getFirstElement();
	}

	private void updateButtons() {
		boolean selected = getSelected() != null;
		editButton.setEnabled(selected);
		renameButton.setEnabled(selected);
		deleteButton.setEnabled(selected);
	}

	private void refresh() {
		List<SalesforceConnection> connections = ConnectionService.instance.getConnections();
		// The list is turned into an array and set as new input, so the viewer rebuilds every row.
		// The buttons are then checked again because the selected row may be gone.
		viewer.setInput(connections.toArray());
		updateButtons();
	}

	private void newConnection() {
		// The license check runs first, and the editor opens only once it has returned.
		LicenseGuard.instance.requireSalesforceConnectionsUnderLimit();
		new ConnectionEditorDialog(getShell()).open();
		refresh();
	}

	private void editConnection() {
		SalesforceConnection connection = getSelected();
		if (connection == null)
			return;
		// The same refresh is passed to ConnectionActions and also run right after the call
		// returns.
		ConnectionActions.confirmThenRun(connection, this::refresh);
		refresh();
	}

	private void renameConnection() {
		SalesforceConnection connection = getSelected();
		if (connection == null)
			return;
		new RenameConnectionDialog(getShell(), connection, false).open();
		refresh();
	}

	private void deleteConnection() {
		SalesforceConnection connection = getSelected();
		if (connection == null)
			return;
		// The table is refreshed from the callback, and only while it still exists, since the
		// dialog may have closed by the time the callback runs.
		ConnectionActions.deleteConnection(connection, () -> {
			if (!viewer.getTable().isDisposed())
				refresh();
		});
	}
}
