/*
 * Lets the user choose how deep explorer search goes: one combo sets the object detail level and,
 * for professional-or-above licenses, a second sets the metadata level. The combos open on the
 * current settings' enum names. On OK the chosen names are turned back into enum values and
 * written into the same settings object, which getSettings then returns. Cancel leaves the
 * settings untouched.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataSearchLevelType;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjectSearchLevelType;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerSearchSettings;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ExplorerSearchSettingsDialog extends BaseDialog{

	private ExplorerSearchSettings settings;

	private MappedCombo objectLevelCombo;
	private MappedCombo metadataLevelCombo;

	public ExplorerSearchSettingsDialog(Shell parentShell,ExplorerSearchSettings settings) {
		super(parentShell, "ExplorerSearchSettingsDialog", true);
		// Dtils.firstNotNull gets a fresh ExplorerSearchSettings as its fallback, so a null
		// argument still leaves an object for the combos and saveSelections.
		this.settings=Dtils.firstNotNull(settings,new ExplorerSearchSettings());
	}

	protected Control createDialogArea(Composite parent) {
		setTitle("Explorer Search Settings");
		Composite area=(Composite) super.createDialogArea(parent);
		Composite container=new Composite(area, SWT.NONE);
		// Two columns, label then combo; the empty labels below fill the left cell so each
		// description sits under its combo, and the pair of empty labels forms a blank spacer row.
		container.setLayout(new GridLayout(2,false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setText("Object Search Level");
		objectLevelCombo = new MappedCombo(container, objectLevelChoices(), settings.getObjectSearchLevel().name());

		new Label(container, SWT.NONE);
		Label objLabel = new Label(container, SWT.WRAP);
		objLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		objLabel.setText("Controls what level of Object details are searched.");

		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		// Without this license the metadata combo is never built and stays null, which
		// saveSelections checks, so the metadata level keeps its old value.
		if (LicenseGuard.instance.isProfessionalOrAbove()) {

			Label metadataLabel = new Label(container, SWT.NONE);
			metadataLabel.setText("Metadata Search Level");
			metadataLevelCombo = new MappedCombo(container, metadataLevelChoices(), settings.getMetadataSearchLevel().name());
			new Label(container, SWT.NONE);
			Label descLabel = new Label(container, SWT.WRAP);
			descLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
			descLabel.setText("Controls what level of Metadata Details are searched");
		}
		
		return area;
	}



	/**
	 * Keys are the enum constant names, the same strings saveSelections hands to valueOf; values
	 * are the texts shown to the user.
	 */
	private Map<String, String> metadataLevelChoices() {
		return Dtils.mapOf(ExplorerMetadataSearchLevelType.all.name(),"All",
				ExplorerMetadataSearchLevelType.none.name(),"None");
	}


	private Map<String, String> objectLevelChoices() {
		return Dtils.mapOf(
				ExplorerObjectSearchLevelType.objects.name(),"Objects",
				ExplorerObjectSearchLevelType.objects_fields.name(),"Objects/Fields",
				ExplorerObjectSearchLevelType.objects_fields_relationships.name(),"Objects/Fields/Relationships");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	public ExplorerSearchSettings getSettings() {
		return settings;
	}


	/**
	 * valueOf needs the combo to report the map key, e.g. "objects_fields", not the shown label
	 * "Objects/Fields"; an unknown name throws IllegalArgumentException.
	 */
	private void saveSelections() {
		settings.setObjectSearchLevel(ExplorerObjectSearchLevelType.valueOf(objectLevelCombo.getText()));

		if (metadataLevelCombo!=null) {
			settings.setMetadataSearchLevel(ExplorerMetadataSearchLevelType.valueOf(metadataLevelCombo.getText()));	
		}
	}

	@Override
	protected void okPressed() {
		// Saving runs before the dialog closes, while the combos still exist.
		saveSelections();
		super.okPressed();
	}
}
