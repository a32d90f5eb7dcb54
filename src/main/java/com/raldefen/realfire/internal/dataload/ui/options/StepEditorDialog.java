/*
 * A modal dialog for adding or editing one dataload step, with a StepEditor filling the dialog
 * area. A null step puts it in add mode; otherwise the title shows the step's name. On OK, the
 * editor validates its input, and only if the input is valid does it build a step that replaces
 * the held one; getStep then returns that step. Cancel leaves the step as it was passed in, which
 * is null in add mode.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.ui.DialogSizes;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class StepEditorDialog extends BaseDialog {
	private DataloadStep step;
	private boolean addMode = false;
	private StepEditor stepEditor;
	private Map<DataSourceType, List<String>> sourceNamesByType;

	public StepEditorDialog(Shell parentShell, DataloadStep step, Map<DataSourceType, List<String>> sourceNamesByType) {
		super(parentShell, "DataloadStepEditorDialog", true);
		this.step = step;
		this.sourceNamesByType = sourceNamesByType;
		// Add mode is decided only by the step passed to the constructor.
		if (step == null)
			addMode = true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The step name is read only outside add mode, where step is non-null. A step named "Load
		// Accounts" gives "Edit Dataload Step - Load Accounts", and a blank name gives just "Edit
		// Dataload Step".
		setTitle(addMode ? "Add Dataload Step" : "Edit Dataload Step" + (Dtils.isBlank(step.getName()) ? "" : " - " + step.getName()));
		
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite composite = new Composite(container, SWT.NONE);
		// Zero margins and spacing let the editor use the whole dialog area.
		GridLayout l = new GridLayout(1, false); l.verticalSpacing =0 ; l.marginWidth = 0; l.marginHeight = 0;l.horizontalSpacing = 0;
		composite.setLayout(l);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		stepEditor = new StepEditor(composite, true, step, sourceNamesByType, this);
		stepEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		return container;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.largeSize;
	}

	@Override
	protected void okPressed() {
		// Returning before the super call keeps the dialog open, with the entered values still in
		// place, when validation fails.
		if(!stepEditor.validateStep()) return;
		// The held step is replaced only after validation passes and before the dialog closes.
		step = stepEditor.buildStep();
		super.okPressed();
	}
	
	public DataloadStep getStep() {
		return this.step;
	}
}
