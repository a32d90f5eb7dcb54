/*
 * Builds the toolbar row above a query editor: a connection combo followed by an action toolbar
 * whose items call back into the QueryEditor. The Execute, Build Soql and Save items are always
 * added. The Options menu and the History item appear only when LicenseGuard allows package xml.
 * Options changes are written straight to Preferences. Construction ends by selecting a
 * connection, and callers can register a listener for later connection changes.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class QueryEditorToolBar extends Composite {
	private ConnectionCombo connectionSelector;
	private ActionToolBar toolBar;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param editor
	 */
	public QueryEditorToolBar(Composite parent, QueryEditor editor) {
		super(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout(3, false);
		// Small margins and zero spacing keep the row compact around the combo and toolbar.
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;

		setLayout(gridLayout);

		connectionSelector = new ConnectionCombo(this);
		GridData gd_comboConnections = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// The combo keeps a fixed 300-pixel width hint and does not grab extra space, so the
		// toolbar takes what remains.
		gd_comboConnections.widthHint = 300;
		connectionSelector.setLayoutData(gd_comboConnections);

		toolBar = new ActionToolBar(this);

		// query toolbar
		toolBar.addMenuItem("Execute", "execute.gif",
				() -> editor.executeQuery(false),
				menu -> {
					// The main Execute button calls executeQuery(false); the drop-down runs
					// executeQuery(true) or asks for the explain plan instead.
					menu.addItem("Execute Direct", () -> editor.executeQuery(true));
					menu.addItem("Execute Explain Soql", () -> editor.executeQueryExplain());
				});

		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			toolBar.addMenuItem("Options", "thread_view.gif",
					menu -> {
						// Options are read from Preferences when this menu callback runs; each
						// check item passes the result of its setter back to setSoqlQueryOptions,
						// so a toggle is saved immediately.
						SoqlQueryOptions options = Preferences.getSoqlQueryOptions();

						menu.addCheckItem("Bind Variables", options.isBindVars(),
								value -> Preferences.setSoqlQueryOptions(options.setBindVars(value)));

						menu.addCheckItem("Force Use Tooling Api", options.isForceUseToolingApi(),
								value -> Preferences.setSoqlQueryOptions(options.setForceUseToolingApi(value)));

						menu.addCheckItem("Include Deleted Records", options.isIncludeDeletedRecords(),
								value -> Preferences.setSoqlQueryOptions(options.setIncludeDeletedRecords(value)));
					});
		}

		toolBar.addSeparator();

		toolBar.addIconItem("add_to_buildpath.gif", "Build Soql",
				"Opens dialog which allows you to build soql query",
				() -> editor.buildNewQuery());

		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			toolBar.addSeparator();

			toolBar.addIconItem("time_obj.png", "History",
					"Opens the Soql History dialog",
					() -> editor.openExecutionHistory());
		}

		toolBar.addSeparator();

		toolBar.addSaveItem(() -> {
			// Saving goes through the workbench save command, not a direct call on the editor.
			UiUtils.executeCommand("org.eclipse.ui.file.save");

		});

		toolBar.addSeparator();
		toolBar.addBlankStatusLabel();

		// Must run after connectionSelector exists, because selection is read from and written to
		// the combo.
		initConnections();
	}

	public SalesforceConnection getConnection() {
		return connectionSelector.getSelectedConnection();
	}

	private void initConnections() {
		selectDefaultConnection();
	}

	public void selectDefaultConnection() {
		// Keeps the current selection if there is one, otherwise takes the first known connection;
		// with connections [A, B] and nothing selected, A is chosen.
		SalesforceConnection currentConn = getConnection();
		List<SalesforceConnection> list = ConnectionService.instance.getConnections();
		// With no known connections the combo is left untouched.
		if (list.size() > 0) {
			setConnection(currentConn == null ? list.get(0) : currentConn);
		}
	}

	public void setConnection(SalesforceConnection conn) {
		connectionSelector.setSelectedConnection(conn);
	}

	public QueryEditorToolBar addConnectionListener(Consumer<SalesforceConnection> changeListener) {
		this.connectionSelector.setSelectionListener(changeListener);
		// Returns this so the call can be chained on a newly built toolbar.
		return this;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setStatusText(String text) {
		// Status text is shown through the toolbar's error display, while setTooltipText goes to
		// its status message.
		toolBar.showError(text);
	}

	public void setTooltipText(String text) {
		toolBar.setStatusMessage(text);
	}
}
