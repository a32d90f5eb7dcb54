/*
 * Asks for a username and password for one connection config. The username field is filled from
 * the config, and any error passed in is shown at the start. OK stays disabled until a password is
 * typed. On OK, the typed username is written into the config, and the password is kept in a field
 * and passed to ConnectionService.setPassword.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CredentialsDialog extends BaseDialog {

    private ConnectionConfig connectionConfig = null;
    /** The password text.  */
    private Text passwordText;
    /**
     * Shown as the dialog's error message when the dialog area is built; it may describe an
     * earlier failed attempt.
     */
    private String initialError;
    private Text usernameText;
    /**
     * Set only in okPressed, after the user confirms.
     */
    private String password;

    public CredentialsDialog(Shell parentShell, ConnectionConfig connectionConfig, String initialError) {
        super(parentShell, "PasswordDialog", false);
        this.initialError = initialError;
        this.connectionConfig = connectionConfig;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        container.setLayout(new GridLayout(2, false));

        Label lblApexErrors = new Label(container, SWT.NONE);
        lblApexErrors.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblApexErrors.setText("User Name");

        usernameText = new Text(container, SWT.BORDER);
        usernameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        Label lblPassword = new Label(container, SWT.NONE);
        lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblPassword.setText("Password");

        passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        
        setTitle("Enter Salesforce Credentials for '" + connectionConfig.getName() + "'");
        setMessage("Enter the connection credentials and click 'Ok'");
        
        // Focus starts on the username, even though only the password field controls whether OK is
        // enabled.
        usernameText.setFocus();
        setErrorMessage(initialError);
        
        // emptyIfNull is used because SWT's Text.setText does not accept null.
        usernameText.setText(Dtils.emptyIfNull(connectionConfig.getUsername()));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is created disabled, so an empty password cannot be confirmed before the text
        // listener first enables the button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        
        // Enable OK only when the password is entered
        UiUtils.enableOnTextInput(true, getButton(IDialogConstants.OK_ID), passwordText); 
    }

    @Override
    protected void okPressed() {
        // The username is stored on the config before setPassword, so ConnectionService gets the
        // config with the username just typed.
        connectionConfig.setUsername(usernameText.getText());
        password = passwordText.getText();
        ConnectionService.instance.setPassword(connectionConfig, passwordText.getText());
        super.okPressed();
    }

    @Override
    public int open() {
        // Clear the text boxes
        UiUtils.clearTexts(passwordText);
        return super.open();
    }

    @Override
    protected org.eclipse.swt.graphics.Point getRfeInitialSize() {
        // Initial size is 600 by 250 pixels.
        return new org.eclipse.swt.graphics.Point(600, 250);
    }

    
}
