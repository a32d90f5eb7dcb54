/*
 * Edits the sync key, machine name and auto daily backup flag stored by the backup service.
 * createDialogArea lays out a three-column grid, then calls loadSettings to fill the fields. On
 * OK, the dialog checks that the key and machine name are not blank, merges the field values into
 * freshly loaded settings, and saves them before closing. The key field is package-visible so
 * GenerateKeyListener can write a new key into it.
 */
package com.raldefen.realfire.internal.sync;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.sync.model.SyncSettings;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SyncSettingsDialog extends BaseDialog {

	// Fields
	Text syncKeyText;
	private Text machineNameText;
	private Button autoBackupButton;

	public SyncSettingsDialog(Shell parentShell) {
		super(parentShell, "EditSyncSettingsDialog", false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Edit Sync Settings");

		// Create composite as the main container
		Composite container = (Composite) super.createDialogArea(parent);

		// Create inner composite and layout
		Composite composite = new Composite(container, SWT.NONE);
		// Every row must fill three cells: a label, an input, and a button or filler label. Info
		// rows start with a filler and span two columns, which keeps each hint under its input
		// column.
		composite.setLayout(new GridLayout(3, false)); // 3 columns, not equal width
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Sync Key Label
		Label syncKeyLabel = new Label(composite, SWT.NONE);
		syncKeyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		syncKeyLabel.setText("Sync Key");

		// Sync Key Text
		syncKeyText = new Text(composite, SWT.BORDER);
		syncKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Generate New Key Button
		Button generateNewKeyButton = new Button(composite, SWT.NONE);
		generateNewKeyButton.setText("Generate New");
		// Fills the key field with a new key; the user still has to press OK for it to be saved.
		generateNewKeyButton.addSelectionListener(new GenerateKeyListener(this));

		// Empty filler cell
		new Label(composite, SWT.NONE);

		// Sync Key Info Label
		Label syncKeyInfoLabel = new Label(composite, SWT.NONE);
		syncKeyInfoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		syncKeyInfoLabel.setText("Key that identifies the backups. Use same key across computers to sync backups.");

		// Machine Name Label
		Label machineNameLabel = new Label(composite, SWT.NONE);
		machineNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		machineNameLabel.setText("Machine Name");

		// Machine Name Text
		machineNameText = new Text(composite, SWT.BORDER);
		// Spans two columns because this row has no button, which keeps the row three cells wide.
		machineNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Empty filler cell
		new Label(composite, SWT.NONE);

		// Machine Name Info Label
		Label machineNameInfoLabel = new Label(composite, SWT.WRAP);
		machineNameInfoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		machineNameInfoLabel
				.setText("Backup will be tagged with this name so you can easily identify where it was backuped from");

		// Auto Daily Backup Label
		new Label(composite, SWT.NONE).setText("Auto Daily Backup");

		// Auto Backup Button
		autoBackupButton = new Button(composite, SWT.CHECK);

		// Empty filler cell
		new Label(composite, SWT.NONE);

		// Empty filler cell
		new Label(composite, SWT.NONE);

		// Auto Backup Info Label
		Label autoBackupInfoLabel = new Label(composite, SWT.NONE);
		autoBackupInfoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		autoBackupInfoLabel.setText("Dialy backup will be take at the time of application shutdown");

		// Must run after all widgets exist, since loadSettings writes into them.
		loadSettings();

		return container;
	}

	private void loadSettings() {
		SyncSettings settings = BackupService.instance.loadSettings();

		// Stored nulls become empty text, because SWT's Text.setText rejects null.
		syncKeyText.setText(Dtils.emptyIfNull(settings.getSyncKey()));
		machineNameText.setText(Dtils.emptyIfNull(settings.getMachineName()));

		autoBackupButton.setSelection(settings.isAutoBackupEnabled());
	}

	private SyncSettings collectSettings() {
		// Starts from the stored settings rather than a new object, so fields this dialog does not
		// show keep their saved values.
		SyncSettings settings = BackupService.instance.loadSettings();

		settings.setSyncKey(syncKeyText.getText());
		settings.setMachineName(machineNameText.getText());

		settings.setAutoBackupEnabled(autoBackupButton.getSelection());

		return settings;
	}

	// Customize OK and Cancel buttons
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	// Initial size of the dialog
	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 400);
	}

	// Custom behavior on OK button click
	@Override
	protected void okPressed() {
		// On invalid input it returns without calling super, so the dialog stays open for
		// correction.
		if (!validateInput()) {
			return;
		}

		// Saves before closing; Cancel goes through the base behaviour and saves nothing.
		BackupService.instance.saveSettings(collectSettings());

		super.okPressed();
	}

	// Validates user input
	private boolean validateInput() {

		// Checks the key first and stops at the first blank field, so only one problem is reported
		// at a time.
		if (!UiUtils.validateNotBlank((TitleAreaDialog) this, syncKeyText, "Please enter sync key. Click 'Generate' to generate new.")) {
			return false;
		}
		// A blank machine name is what ManageBackupsDialog treats as unconfigured, so this check
		// stops that prompt from coming back after a save.
		if (!UiUtils.validateNotBlank((TitleAreaDialog) this, machineNameText,
				"Please enter machine name to identify where backups came from.")) {
			return false;
		}

		return true;
	}
}
