/*
 * Dialog that adds or edits a ConnectionConfig. createDialogArea builds a name field, an
 * authentication group (OAuth or Credentials radios, username, password, org type) and a settings
 * group (API version, read-only, color, daily usage limit). Test validates the input without
 * requiring a name and runs a ConnectionTestJob under a progress indicator; on success it fills
 * blank name and username fields and keeps an OAuth response. OK validates, copies every field
 * into the config and adds or updates it through ConnectionService. open2 must set connection and
 * mode before the widgets are built, because createDialogArea reads both.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.model.OAuthInitResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConnectionEditorDialog extends BaseDialog {

	/**
	 * The same singleton the rest of the dialog calls as ConnectionService.instance; this name is
	 * used only for name validation and for add or update.
	 */
	private ConnectionService credentialStore = ConnectionService.instance;
	/**
	 * Package-private so UsernameFocusListener can read and fill it.
	 */
	Text nameText;
	private ConnectionConfig connection = null;
	/**
	 * Custom button id for Test, passed to createButton alongside the standard Cancel and OK ids.
	 */
	private static int testButtonId = 1001;
	/**
	 * Defaults to add, so open() without openWithMode creates a new config.
	 */
	private DialogMode mode = DialogMode.add;
	private ApiVersionCombo versionCombo;
	private MappedCombo orgTypeCombo;
	private Button readOnlyButton;
	private ColorSelector colorSelector;
	private Button credentialsButton;
	private Button oauthButton;
	Text usernameText;
	private Text passwordText;
	/**
	 * Set only by a successful OAuth test. saveConnection stores its tokens whenever it is
	 * non-null.
	 */
	private OAuthInitResponse oauthResponse;
	private Text usageLimitText;
	

	public ConnectionEditorDialog(Shell parentShell) {
		super(parentShell, "ConnectionEditorDialog", true);
		setHelpAvailable(false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Password needs to be entered with token if your org is configured that way. Passwords are securely saved with your master password.");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_1.widthHint = 500;
		container.setLayoutData(gd_composite_1);
		container.setLayout(new GridLayout(2, false));
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");
		
		nameText = new Text(container, SWT.BORDER);
		// Re-validates on every keystroke so a duplicate name is reported while typing.
		nameText.addModifyListener(e -> { validateName(); });
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Group group_1 = new Group(container, SWT.NONE);
		group_1.setText("Authentication");
		GridData gd_group_1 = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		group_1.setLayoutData(gd_group_1);
		group_1.setLayout(new GridLayout(2, false));
		
		oauthButton = new Button(group_1, SWT.RADIO);
		oauthButton.addSelectionListener(new OAuthSelectionListener(this));
		oauthButton.setText("OAuth");
		
		// Empty labels fill the second grid column, so each radio button sits on its own row.
		new Label(group_1, SWT.NONE);
		
		credentialsButton = new Button(group_1, SWT.RADIO);
		credentialsButton.addSelectionListener(new CredentialsSelectionListener(this));
		credentialsButton.setSelection(true);
		credentialsButton.setText("Credentials");
		
		new Label(group_1, SWT.NONE);
		
		Composite composite = new Composite(group_1, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Three columns: an indent label, a field label and the input.
		composite.setLayout(new GridLayout(3, false));
		
		Label lblWhite = new Label(composite, SWT.NONE);
		lblWhite.setText("        ");
		
		Label lblUsername = new Label(composite, SWT.NONE);
		lblUsername.setText("Username");
		
		usernameText = new Text(composite, SWT.BORDER);
		usernameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		usernameText.addFocusListener(new UsernameFocusListener(this));
		
		// Fills the indent column of the password row so the password lines up under the username.
		new Label(composite, SWT.NONE);
		
		Label lblPassword = new Label(composite, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password");
		new ControlDecoration(lblPassword, SWT.TOP | SWT.LEFT).setDescriptionText("While editing, if you do not enter password, old password will be retained");

		passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Keys are OrgType names and values are display labels. The combo text is later passed to
		// OrgType.valueOf, so it must yield a key.
		orgTypeCombo = new MappedCombo(group_1, orgTypeLabels(), OrgType.sandbox.toString());
		
		new Label(group_1, SWT.NONE);
		
		Group group = new Group(container, SWT.NONE);
		group.setText("Settings");
		
		// Eight columns keep version, read-only, color and usage limit on one row.
		GridLayout gl_group = new GridLayout(8, false);
		gl_group.marginWidth = 0;
		gl_group.marginHeight = 0;
		group.setLayout(gl_group);
		GridData gd_group = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		group.setLayoutData(gd_group);
		
		Label lblApiVersion = new Label(group, SWT.NONE);
		lblApiVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblApiVersion.setText("Version");
		
		versionCombo = new ApiVersionCombo(group, SWT.NONE);
		
		readOnlyButton = new Button(group, SWT.CHECK);
		readOnlyButton.addSelectionListener(new ReadOnlySelectionListener(this));
		readOnlyButton.setText("Read Only");
		
		Label lblColor = new Label(group, SWT.NONE);
		lblColor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColor.setText("Color");
		
		colorSelector = new ColorSelector(group);
		
		new Label(group, SWT.NONE);
		
		// An existing hex color is applied if it parses; a parse failure is ignored and the
		// selector keeps its default. New connections, or ones with no color, get a random color.
		if(connection != null && connection.getColor() != null) {
			try{
				colorSelector.setColorValue(UiUtils.hexToRgb(connection.getColor()));
			}catch (Exception e) {
			} 
		} else {
			colorSelector.setColorValue(SalesforceConnection.randomRgb());
		}
		
		Label lblMaxApiUsage = new Label(group, SWT.BORDER);
		lblMaxApiUsage.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMaxApiUsage.setText("Max Api Usage per Day");
		
		usageLimitText = new Text(group, SWT.BORDER);
		
		// Edit mode reads connection's name here, so connection must be non-null whenever mode is
		// edit.
		setTitle(mode == DialogMode.add ? "Add New Connection" : "Edit Connection '" + connection.getName() + "'");
		
		showInitialMessage();
		nameText.setFocus();
		// Runs last so that every widget it fills already exists.
		if(mode == DialogMode.edit) {
			populateFields();
		}
		
		return area;
	}

	private Map<String, String> orgTypeLabels() {
		return Dtils.mapOf(OrgType.production.toString(), "Production", OrgType.sandbox.toString(), "Sandbox", OrgType.devorg.toString(), "Devorg");
	}

	/**
	 * Copies the stored config into the widgets. A null usage limit shows as an empty field, and
	 * getOrgType must be non-null.
	 */
	private void populateFields() {
		UiUtils.setTextOrEmpty(nameText, connection.getName());
		applyAuthSelection(connection.isOAuth());
		
		UiUtils.setTextOrEmpty(usernameText, connection.getUsername());
		// Pre-fills the stored password, so saving without touching the field keeps it.
		UiUtils.setTextOrEmpty(passwordText, ConnectionService.instance.getPassword(connection));
		usageLimitText.setText(connection.getUsageLimit() == null ? "" : connection.getUsageLimit() + "");
		
		versionCombo.setVersion(connection.getVersion());
		orgTypeCombo.setText(connection.getOrgType().toString());
		readOnlyButton.setSelection(connection.isReadonly());
	}

	void applyAuthSelection(boolean isOauth) {
		oauthButton.setSelection(isOauth);
		credentialsButton.setSelection(!isOauth);
	}
	
	/**
	 * Buttons appear as Cancel, Test, OK, and none of them is the default button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		createButton(parent, testButtonId, "Test", false).addSelectionListener(new TestButtonListener(this));
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
	}
	
	/**
	 * The button bar is disabled during the test and re-enabled in both the success and the error
	 * callback.
	 */
	protected void testConnection() {
		// Passing true skips the name-required check, so a connection can be tested before it is
		// named.
		if(!validateInput(true)) {
			return;
		}
		getButtonBar().setEnabled(false);

		final boolean oauth = oauthButton.getSelection();
		// The job's run method is handed to runWithProgress as the runnable.
		UiUtils.runWithProgress("Logging In...", IProgressMonitor.UNKNOWN, new ConnectionTestJob(oauth ? AuthType.oauth : AuthType.credentials, false, usernameText.getText(), passwordText.getText(), Dtils.firstNotNull(OrgType.valueOf(orgTypeCombo.getText()), OrgType.sandbox), 
				versionCombo.getVersion(), response -> {
					if(oauth) {
						oauthResponse = (OAuthInitResponse) response;
					}
					// The username comes from the OAuth login response or the SfdcSession,
					// depending on which type the test returned.
					String username = null;
					if(response instanceof OAuthInitResponse) {
						username = ((OAuthInitResponse) response).getLoginResponse().getUsername();
					} else if(response instanceof SfdcSession){
						username = ((SfdcSession) response).getUsername();
					}
					if(Dtils.isBlank(nameText.getText())) {
						nameText.setText(username);
					}
					if(Dtils.isBlank(usernameText.getText())) {
						usernameText.setText(username);
					}
					setMessage(StatusMessage.createInfo("Connection testing successful"));
					getButtonBar().setEnabled(true);
				} , error -> {
					getButtonBar().setEnabled(true);
					// A ConnectionBusinessException means the login was rejected; any other error
					// is reported as a testing exception.
					if(error instanceof ConnectionBusinessException) {
						setErrorMessage("Could not login to Salesforce using the given username/password. Maybe try specifying the security token. " + error.getMessage());
					} else {
						setErrorMessage("Exception while testing the connection. [" + error.getMessage() + "]");
					}
				})::run);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(709, 495);
	}
	
	/**
	 * The dialog closes only if saveConnection returns true. Exceptions are shown, and the dialog
	 * stays open.
	 */
	@Override
	protected void okPressed() {
		try {
			boolean result = saveConnection();
			if(!result) {
				return;
			}
			super.okPressed();
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
	}
	
	protected boolean saveConnection() {
		if(!validateInput(false)) {
			return false;
		}
		// Add mode builds a fresh config, while edit mode mutates the config passed to open2 in
		// place.
		if(mode == DialogMode.add) connection = new ConnectionConfig();
		boolean oauth = oauthButton.getSelection();
		
		if(oauth) {
			connection.setAuthType(AuthType.oauth);
		} else {
			connection.setAuthType(AuthType.credentials);	
		}
		
		String oldName = connection.getName();
		String newName = nameText.getText();
		// This compare is case-sensitive, unlike validateName. For example, renaming Dev to dev
		// still asks for confirmation.
		if(StringUtils.isNotBlank(oldName) && !newName.equals(oldName)) {
			boolean rename = UiUtils.askQuestion("Rename connection?", 
					UiUtils.formatMessage("Are you sure you want to rename connection from [{0}] to [{1}]?\n\nAssociated connection folder will be renamed along with paths inside the files.", oldName, newName));
			if(rename) {
				boolean result = ConnectionService.instance.renameConnection(connection, newName);
				if(!result) {
					// Declining the rename, or a rename that returns false, returns true before
					// any field is copied. The dialog closes with none of the edits stored.
					return true;
				}
			} else {
				return true;
			}
		}
		connection.setName(newName);
		connection.setUsername(usernameText.getText());
		connection.setVersion(versionCombo.getVersion());
		connection.setReadonly(readOnlyButton.getSelection());
		connection.setColor(UiUtils.rgbToHex(colorSelector.getColorValue()));
		
		// A blank field stores null rather than a number.
		if(Dtils.isBlank(usageLimitText.getText())) {
			connection.setUsageLimit(null);
		} else {
			connection.setUsageLimit(Dtils.getInt(TypeUtils.toInteger(usageLimitText.getText()), 100));	
		}
		
		// Saved for both auth types. Under Credentials, validateInput has already required the
		// password to be non-blank.
		ConnectionService.instance.setPassword(connection, passwordText.getText());
		
		if(oauthResponse != null) {
			OAuthStatusResponse oauthStatus = oauthResponse.getOauthStatus();
			ConnectionService.instance.setAccessToken(connection, oauthStatus.getAccessToken());
			ConnectionService.instance.setRefreshToken(connection, oauthStatus.getRefreshToken());
			connection.setIdUrl(oauthStatus.getIdUrl());
		}
		// OrgType.valueOf needs the combo text to be an exact constant name such as sandbox.
		connection.setOrgType(OrgType.valueOf(orgTypeCombo.getText()));
		
		if(mode == DialogMode.add) credentialStore.addConnection(connection);
		else credentialStore.updateConnection(connection);
		
		return true;
	}
	
	public int open2(ConnectionConfig connection) {
		return openWithMode(connection, DialogMode.edit);
	}

	/**
	 * Fields are set before super.open because open builds the dialog area, which reads connection
	 * and mode.
	 */
	private int openWithMode(ConnectionConfig connection, DialogMode mode) {
		this.connection = connection;
		this.mode = mode;
		return super.open();
	}

	/**
	 * A blank name passes here; only validateInput requires a name. A name equal to the stored one
	 * ignoring case also passes, for example Dev edited to DEV. Any other name goes to
	 * ConnectionService.validateName along with this dialog.
	 */
	private boolean validateName() {
		String name = nameText.getText().trim();
		if(Dtils.isBlank(name)) return true;
		if(connection != null && connection.getName() != null && connection.getName().equalsIgnoreCase(name)) return true;
		return credentialStore.validateName(connection, name, true, this);
	}

	private void showInitialMessage() {
		setMessage("Enter the connection details and click 'Ok'", IMessageProvider.INFORMATION);
	}
	
	/**
	 * Clears any earlier error first, then stops at the first failing rule. The name is required
	 * only when saving. Credentials need both username and password, and OAuth needs an org type.
	 */
	private boolean validateInput(boolean testing) {
		setErrorMessage(null);
		String name = nameText.getText().trim();
		if(!testing && Dtils.isBlank(name)) {
			setErrorMessage("Name is requied field");
			return false; 
		}
		if(!validateName()) return false;
		
		if(credentialsButton.getSelection()) {
			if(Dtils.isBlank(usernameText.getText()) || Dtils.isBlank(passwordText.getText())) {
				setErrorMessage("Username and password are required for Password authentication");
				return false;
			}
		} else {
			if(Dtils.isBlank(orgTypeCombo.getText())) {
				setErrorMessage("Org Type is required for OAuth authentication");
				return false;
			}
		}
		
		return true;
	}
	
}
