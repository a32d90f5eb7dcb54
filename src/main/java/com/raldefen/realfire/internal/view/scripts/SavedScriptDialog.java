/*
 * Modal dialog that creates or edits a SavedScript in place. The constructor decides whether the
 * mode is new or edit. createDialogArea builds the name field, the connection picker and the
 * script editor, and fills them from the script. On OK, the text must not be blank; the dialog
 * then writes the name, text and connection names back into the same SavedScript, and for SOQL
 * scripts it also writes the sobject. Callers read the result through getSavedScript after open
 * returns. Cancel leaves the object untouched, because fields are written only in okPressed.
 */
package com.raldefen.realfire.internal.view.scripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.TrimmedText;
import com.raldefen.realfire.internal.common.widgets.TextEditorPanel;
import com.raldefen.realfire.internal.connection.ConnectionSelectionControl;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.ui.DialogSizes;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SavedScriptDialog extends BaseDialog {
	private TrimmedText nameText;
	private SavedScript savedScript;
	private boolean isNew = false;
	private ScriptType scriptType = ScriptType.apex;

	private TextEditorPanel scriptEditor;
	private ConnectionSelectionControl connectionList;

	/**
	 * A null input always means "new" and gets a fresh SavedScript, whatever the caller passes as
	 * isNew. Otherwise the caller's flag is kept and the caller's object is the one that gets
	 * modified.
	 */
	public SavedScriptDialog(Shell parentShell, SavedScript input, boolean isNew) {
		super(parentShell, "SavedScriptEditor", true);
		if(input == null) {
			this.isNew = true;
			this.savedScript = new SavedScript();
		}else {
			this.isNew = isNew;
			this.savedScript = input;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// In edit mode the title shows the name the script had when the dialog opened, not any
		// name typed later.
		setTitle(this.isNew ? "Add Saved Script" : "Edit Saved Script - " + this.savedScript.getName());

		Composite composite = (Composite)super.createDialogArea(parent);
		Composite container = new Composite(composite, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		nameLabel.setText("Name");
		this.nameText = new TrimmedText(container, SWT.BORDER);
		this.nameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP,true, false, 1, 1));

		Label connectionsLabel = new Label(container, SWT.NONE);
		connectionsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		connectionsLabel.setText("Connections");

		// Stored connection names are resolved to connection objects by name, and names with no
		// matching connection are filtered out. Pressing OK therefore rewrites the script's list
		// without those names.
		connectionList = new ConnectionSelectionControl(container, Dtils.initList(this.savedScript.getConnections()).stream()
				.map(cname -> ConnectionService.instance.findConnectionByName(cname)).filter(Objects::nonNull).collect(Collectors.toList()));
		GridData clGrid = new GridData(SWT.FILL, SWT.CENTER,true, false, 1, 1);
		// Fixed height hint keeps the connection picker compact so the script editor row, which
		// grabs vertical space, gets most of the dialog.
		clGrid.heightHint=50;
		connectionList.setLayoutData(clGrid);

		Label scriptLabel = new Label(container, SWT.NONE);
		scriptLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		scriptLabel.setText("Script");
		this.scriptEditor = new TextEditorPanel(container, true, false, true, null);
		this.scriptEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Populate UI with data
		this.nameText.setText(Dtils.emptyIfNull(this.savedScript.getName()));
		// The editor's language mode comes from the script type, so an Apex script and a SOQL
		// script open with different highlighting.
		this.scriptEditor.setLanguageText(this.savedScript.getType().getCodeLanguage(), Dtils.emptyIfNull(this.savedScript.getText()));

		// Only existing scripts move focus to the editor; a new script keeps the default focus.
		if(!this.isNew) {
			this.scriptEditor.setFocus();
		}
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// When validation fails the dialog stays open and the SavedScript is not modified.
		if(!isValid()) return;

		this.savedScript.setName(this.nameText.getText());
		this.savedScript.setText(this.scriptEditor.getText());
		// Connections are stored by name, not as objects, matching how they are resolved when the
		// dialog opens.
		this.savedScript.setConnections(this.connectionList.getSelectedItems().stream().map(c -> c.getName()).collect(Collectors.toList()));

		// For SOQL scripts the sobject is re-derived from the FROM clause of the new text on every
		// save. Other script types keep whatever sobject they already had.
		if(this.savedScript.getType().isSoql()) {
			this.savedScript.setSobject(ScriptExecutor.getFromObject(this.savedScript.getText()));
		}
		// Closes the dialog with the OK return code only after all fields are written, so callers
		// see the updated object.
		super.okPressed();
	}

	/**
	 * Only the script text is required; a blank name passes validation.
	 */
	public boolean isValid() {
		if(StringUtils.isBlank(this.scriptEditor.getText())) {
			setErrorMessage("Please enter script");
			this.scriptEditor.setFocus();
			return false;
		}
		return true;
	}

	public SavedScript getSavedScript() {
		return this.savedScript;
	}

	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.mediumSize;
	}

}
