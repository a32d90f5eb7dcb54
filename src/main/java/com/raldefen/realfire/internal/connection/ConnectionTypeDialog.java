/*
 * Modal dialog that shows one button for each way of adding a connection. createDialogArea builds
 * a single-column grid: a heading chosen by the showWelcome flag, then OAuth and credential
 * buttons for production, sandbox and developer orgs, and a final source-connection button.
 * addConnectionButton builds each button and hands its action, with the dialog, to a
 * CloseDialogSelectionListener. The usual OK/Cancel bar is suppressed, so those buttons and the
 * close box are the only controls.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog to show various connection types to add new connection
 */
public class ConnectionTypeDialog extends Dialog {

	private boolean showWelcome;

	public ConnectionTypeDialog(Shell parent, boolean showWelcome) {
		super(parent);
		this.showWelcome = showWelcome;
	}
	
	@Override
	protected void setShellStyle(int newShellStyle) {
		// Ignores the requested style and always uses a closable, resizable, titled, bordered,
		// application-modal shell in the default orientation.
		super.setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | getDefaultOrientation());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		
		// showWelcome picks between a two-line first-run greeting and a single question heading;
		// both headings use the same 20-point font.
		if (showWelcome) {
			Label lblWelcomeLabel = new Label(container, SWT.NONE);
			lblWelcomeLabel.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 20, SWT.NORMAL));
			lblWelcomeLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			lblWelcomeLabel.setText("Welcome to Realfire");
			
			Label lblWelcomeVoyager = new Label(container, SWT.NONE);
			lblWelcomeVoyager.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			lblWelcomeVoyager.setText("Add a Salesforce Connection to get started");			
		} else {
			Label lblHead = new Label(container, SWT.NONE);
			lblHead.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 20, SWT.NORMAL));
			lblHead.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			lblHead.setText("What kind of connection would you like to add?");			
		}
		
		addConnectionButton(container, "Production OAuth", () -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickProdOAuthConnection"));
		addConnectionButton(container, "Production Credentials", () -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickProdCredConnection"));
		
		// Each empty label takes up one grid row, which splits the buttons into production,
		// sandbox and devorg pairs.
		new Label(container, SWT.NONE);		
		addConnectionButton(container, "Sandbox OAuth", () -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickSandboxOAuthConnection"));
		addConnectionButton(container, "Sandbox Credentials", () -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickSandboxCredConnection"));

		new Label(container, SWT.NONE);		
		addConnectionButton(container, "Devorg OAuth", () -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickDevorgOAuthConnection"));
		addConnectionButton(container, "Devorg Credentials", () -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickDevorgCredConnection"));
		
		new Label(container, SWT.NONE);		
		// Unlike the other buttons, this one calls the explorer's version-info action rather than
		// executing a command id.
		addConnectionButton(container, "Source Connection", () -> ExplorerActions.instance.openVersionInfo());

		return container;
	}

	/**
	 * Builds one bold button that fills its row and grows with the dialog; the listener gets the
	 * dialog twice, plus the action to run when the button is selected.
	 */
	private void addConnectionButton(Composite container, String label, Runnable run) {
		Button btnProductionEnhancedConnection = new Button(container, SWT.NONE);
		btnProductionEnhancedConnection.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 11, SWT.BOLD));
		btnProductionEnhancedConnection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnProductionEnhancedConnection.setText(label);
		btnProductionEnhancedConnection.addSelectionListener(new CloseDialogSelectionListener(this, this, run));
	}
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null means no button bar is built, leaving the connection buttons as the only
		// actions; the empty override below adds no buttons either.
		return null;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, 500 wide by 400 high; the shell can be resized
		// afterwards.
		return new Point(500, 400);
	}

}
