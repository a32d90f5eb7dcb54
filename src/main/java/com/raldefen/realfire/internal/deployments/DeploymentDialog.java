/*
 * Edits a Deployment in a modal dialog: name, type, group and notes sit in a six-column grid, and
 * below them a holder shows either retrieve or deploy settings according to the type combo. A null
 * Deployment means add mode with a fresh object; otherwise the given object is edited in place.
 * createDialogArea fills the fields, then shows the panel for the type, and each type change
 * rebuilds the panel from the deployment. OK validates, writes the fields and the active panel
 * into the deployment, and clears the component lists of the type not chosen.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.dataload.ui.NotificationsDialog;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.DialogMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeploymentDialog extends BaseDialog {

	private Text nameText;
	private Combo typeCombo;
	private Combo groupCombo;
	/**
	 * Suggestions for the editable group combo; group is its initial text, with null shown as
	 * empty.
	 */
	private List<String> groups;
	private String group;
	private DisposableComposite contentHolder;
	/**
	 * Only the panel matching the current type is alive; the other field may still point at a
	 * panel disposed by an earlier switch, so each caller picks one through isDeployType.
	 */
	private DeploymentSettingsPanel deployPanel;
	private Deployment deployment;
	private DialogMode mode;
	private RetrieveSettingsPanel retrievePanel;
	private SourceEditor notesEditor;
	private Composite body;

	public DeploymentDialog(Shell parentShell, Deployment deployment, List<String> groups, String group) {
		super(parentShell, DeploymentDialog.class.getSimpleName(), true);
		// The mode is decided from the argument before firstNotNull swaps a null argument for a
		// new Deployment.
		this.mode = deployment == null ? DialogMode.add : DialogMode.edit;
		this.deployment = Dtils.firstNotNull(deployment, new Deployment());
		this.groups = groups;
		this.group = group;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(mode.isAdd() ? "New Deployment" : "Edit Deployment - " + deployment.getName());
		Composite parentComp = (Composite) super.createDialogArea(parent);

		body = new Composite(parentComp, SWT.NONE);
		body.setLayout(new GridLayout(6, false));
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label typeLabel = new Label(body, SWT.NONE);
		typeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		typeLabel.setText("Type");

		// Maps the keys retrieve and deploy to their labels with deploy preselected; each
		// selection reruns showTypePanel so the settings panel follows the type.
		typeCombo = new MappedCombo(body, Dtils.mapOf("retrieve", "Retrieve", "deploy", "Deploy"), "deploy");
		typeCombo.addSelectionListener(UiUtils.createSelectionListener(e -> showTypePanel()));

		Label nameLabel = new Label(body, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		nameLabel.setText("Name");

		nameText = new Text(body, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		nameText.setMessage("Deployment summary or description");

		Label groupLabel = new Label(body, SWT.NONE);
		groupLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		groupLabel.setText("Group");

		groupCombo = new Combo(body, SWT.BORDER);
		// groups must be non-null here; an empty list just gives an empty dropdown while the text
		// stays editable.
		groupCombo.setItems(groups.toArray(new String[groups.size()]));
		groupCombo.setText(Dtils.emptyIfNull(group));
		groupCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label notesLabel = new Label(body, SWT.NONE);
		notesLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		notesLabel.setText("Notes");

		notesEditor = new SourceEditor(body, true, false, false);
		notesEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		contentHolder = new DisposableComposite(body);
		contentHolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));

		// Loading comes before showTypePanel so the combo already holds the deployment's type;
		// otherwise an edited retrieve deployment would open with the deploy panel.
		loadFromDeployment();
		showTypePanel();

		return parentComp;
	}

	private void showTypePanel() {
		// Any text other than retrieve, ignoring case, falls through to the deploy panel.
		if (typeCombo.getText().equalsIgnoreCase("retrieve")) {
			showRetrievePanel();
		} else {
			showDeployPanel();
		}
		// Relayout is needed because the holder's children were just replaced.
		body.layout();
	}

	private void showRetrievePanel() {
		// Disposing first keeps one panel in the holder; the new panel reloads from the
		// deployment, so unsaved edits in the old panel are lost on a type switch.
		UiUtils.disposeChildren(contentHolder);
		retrievePanel = new RetrieveSettingsPanel(contentHolder, this);
		retrievePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		retrievePanel.loadDeployment(deployment);
	}

	private void showDeployPanel() {
		UiUtils.disposeChildren(contentHolder);
		deployPanel = new DeploymentSettingsPanel(contentHolder, this);
		deployPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		deployPanel.setDeployment(deployment);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Id 998 is routed in buttonPressed to editNotificationSettings instead of the base
		// handling, so this button leaves the dialog open.
		createButton(parent, 998, "Edit Notifications", false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == 998) {
			editNotificationSettings();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void editNotificationSettings() {
		NotificationsDialog dialog = new NotificationsDialog(UiUtils.getModalShell(), deployment.getNotificationSettings());
		// A return code of zero is the OK result; any other result keeps the existing notification
		// settings.
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}
		deployment.setNotificationSettings(dialog.getNotifications());
	}

	@Override
	protected void okPressed() {
		// Field checks run before validateRetrieve so the target folder prompt appears only once
		// required inputs pass; if either fails nothing is saved and the dialog stays open.
		if (!validateInputs()) {
			return;
		}

		if (!validateRetrieve()) {
			return;
		}

		saveToDeployment();

		super.okPressed();
	}

	private boolean validateRetrieve() {
		// Only retrieve deployments check the target folder; the deploy panel is not consulted
		// here.
		if (!isDeployType() && !retrievePanel.validateTarget(this)) {
			return false;
		}
		return true;
	}

	private boolean validateInputs() {
		// The name is required for both types; after it only the active type's panel validates,
		// the retrieve one checking that a source connection is selected.
		if (!UiUtils.validateNotBlank((TitleAreaDialog) this, nameText, "Please enter Deployment Name")) {
			return false;
		}
		if (isDeployType()) {
			if (!deployPanel.validate(this)) {
				return false;
			}
		} else {
			if (!retrievePanel.validateSource(this)) {
				return false;
			}
		}

		return true;
	}

	private boolean isDeployType() {
		return typeCombo.getText().equalsIgnoreCase("Deploy");
	}

	private void loadFromDeployment() {
		nameText.setText(Dtils.emptyIfNull(deployment.getName()));
		typeCombo.setText(deployment.getType().name());
		groupCombo.setText(Dtils.emptyIfNull(deployment.getGroup()));
		notesEditor.setText(deployment.getNotes());
	}

	private void saveToDeployment() {
		// valueOf needs the combo text to match a DeploymentType constant name exactly, case
		// included, or it throws IllegalArgumentException.
		deployment.setType(DeploymentType.valueOf(typeCombo.getText()));
		deployment.setName(nameText.getText());
		deployment.setGroup(groupCombo.getText());
		deployment.setNotes(notesEditor.getText2());

		// The active panel writes its own settings after the common fields.
		if (isDeployType()) {
			deployPanel.saveToDeployment();
		} else {
			retrievePanel.saveToDeployment();
		}

		// Clear Retrieve or Deploy components
		if (deployment.getType().isRetrieve()) {
			// A retrieve deployment keeps only retrieve components and a deploy one only upsert
			// and delete lists, stored as empty lists rather than null, so switching type and
			// saving drops the other set.
			deployment.setUpsertComponents(new ArrayList<>());
			deployment.setPreDeleteComponents(new ArrayList<>());
			deployment.setPostDeleteComponents(new ArrayList<>());
		} else {
			deployment.setRetrieveComponents(new ArrayList<>());
		}
	}

	public Deployment getDeployment() {
		return deployment;
	}

}
