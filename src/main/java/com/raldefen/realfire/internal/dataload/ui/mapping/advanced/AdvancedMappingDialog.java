/*
 * Edits one DataloadMappingEntry in a dialog, with an input and an output MappingFieldEditor side
 * by side above a Default and a Transform FormulaEditor. createDialogArea builds the widgets, and
 * then loadEditors copies the entry's current values into them. okPressed copies the edited values
 * back into the same entry object before the base dialog's okPressed runs. In this code the entry
 * is written only on OK, so Cancel leaves it unchanged.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.realfire.internal.common.BaseDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AdvancedMappingDialog extends BaseDialog {

	/**
	 * Edited in place: okPressed writes the dialog's values straight into the object the caller
	 * passed in.
	 */
	private DataloadMappingEntry entry;

	private MappingFieldEditor inputEditor;

	private MappingFieldEditor outputEditor;

	private FormulaEditor defaultFormulaEditor;

	private FormulaEditor transformFormulaEditor;

	/**
	 * Supplies the names listed in the output editor's field combo, as inputFields does for the
	 * input editor; the dialog never changes either list.
	 */
	private List<Field> outputFields;

	private List<Field> inputFields;

	public AdvancedMappingDialog(Shell parent, //
			DataloadMappingEntry entry, //
			List<Field> inputFields, List<Field> outputFields) {
		super(parent, "MappingAdvancedMappingEditor", true);
		this.entry = entry;
		this.inputFields = inputFields;
		this.outputFields = outputFields;

		setHelpAvailable(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Edit advanced mapping properties. If you need help understanding the feature, please click on help button below");
		setTitle("Advaned Mapping Editor");

		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		// Two columns put the Input and Output groups next to each other, and the Formulas group
		// below spans both.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group inputGroup = new Group(composite, SWT.NONE);
		GridLayout gl_grpInput = new GridLayout(1, false);
		gl_grpInput.marginWidth = 0;
		gl_grpInput.marginHeight = 0;
		inputGroup.setLayout(gl_grpInput);
		inputGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		inputGroup.setText("Input");

		inputEditor = new MappingFieldEditor(inputGroup, SWT.NONE);
		inputEditor.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		Group outputGroup = new Group(composite, SWT.NONE);
		GridLayout gl_grpInput_1 = new GridLayout(1, false);
		gl_grpInput_1.marginHeight = 0;
		gl_grpInput_1.marginWidth = 0;
		outputGroup.setLayout(gl_grpInput_1);
		outputGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		outputGroup.setText("Output");

		outputEditor = new MappingFieldEditor(outputGroup, SWT.NONE);
		outputEditor.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		Group formulaGroup = new Group(composite, SWT.NONE);
		GridLayout gl_grpFormulas = new GridLayout(2, false);
		gl_grpFormulas.marginHeight = 0;
		gl_grpFormulas.marginWidth = 0;
		formulaGroup.setLayout(gl_grpFormulas);
		// Horizontal span 2 puts this group on its own row under both field groups. It is the only
		// group that grabs extra vertical space, so the formula editors take the leftover height.
		formulaGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		formulaGroup.setText("Formulas");

		Label lblDefault = new Label(formulaGroup, SWT.NONE);
		lblDefault.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblDefault.setText("Default");

		defaultFormulaEditor = new FormulaEditor(formulaGroup, SWT.NONE);
		defaultFormulaEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label lblTransform = new Label(formulaGroup, SWT.NONE);
		lblTransform.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblTransform.setText("Transform");

		transformFormulaEditor = new FormulaEditor(formulaGroup, SWT.NONE);
		transformFormulaEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Runs last because it writes into the four editors, which must already exist.
		loadEditors();

		return container;
	}

	private void loadEditors() {
		// Both editors share the same entry; the StepSourceMode decides whether each one reads,
		// and later writes, the input_* or the output_* properties.
		inputEditor.load(entry, StepSourceMode.input, inputFields);
		outputEditor.load(entry, StepSourceMode.output, outputFields);
		defaultFormulaEditor.setFormula(entry.getDefault_formula());
		transformFormulaEditor.setFormula(entry.getTransform_formula());
	}
	
	@Override
	protected void okPressed() {
		// Values are read from the widgets before super.okPressed(), because a JFace dialog
		// disposes its widgets when it closes.
		inputEditor.save();
		outputEditor.save();
		entry.setDefault_formula(defaultFormulaEditor.getFormula());
		entry.setTransform_formula(transformFormulaEditor.getFormula());
		
		super.okPressed();
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter goes through okPressed and saves the entry.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}
}
