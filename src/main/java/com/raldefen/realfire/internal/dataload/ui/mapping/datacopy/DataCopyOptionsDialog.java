/*
 * Edits a DataCopyOptions object in a modal dialog that has only OK and Cancel buttons.
 * createDialogArea builds a two-column grid: each setting is a label beside a control, followed by
 * a row with its description under the control. It then calls loadFromOptions to copy the current
 * option values into the widgets. okPressed writes the widgets back through saveToOptions before
 * closing, so Cancel leaves the options untouched.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.datacopy.DataCopyOptions;
import com.raldefen.realfire.internal.common.BaseDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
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

public class DataCopyOptionsDialog extends BaseDialog {
	
	/**
	 * Created with the default sync field name, which loadFromOptions then overwrites with the
	 * option value.
	 */
	private Text upsertFieldText;
	/**
	 * Edited in place; written only from okPressed.
	 */
	private DataCopyOptions options;
	private Button disableTriggers;
	private Button disableValidationRules;
	private Button disableWorkflows;
	private Text writeBatchSizeText;
	private Text threadsText;
	private Button disableDuplicateRules;
	private Button saveOutputFiles;
	private Button saveInputFiles;
	private Button disableProcessFlows;

	public DataCopyOptionsDialog(Shell parentShell, DataCopyOptions options) {
		// Only stores the options; the widgets are built later in createDialogArea.
		super(parentShell, "DataCopyOptionsDialog", true);
		this.options = options;
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Edit the Data Copy options");
		setTitle("Data Copy Options");
		
		Composite mainComposite = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(mainComposite, SWT.NONE);
		// Left column holds the labels and right column the controls and their descriptions.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label lblNewLabel_1 = new Label(composite, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblNewLabel_1.setText("Default Sync Field");
		
		upsertFieldText = new Text(composite, SWT.BORDER);
		GridData gd_upsertFieldText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_upsertFieldText.widthHint = 250;
		upsertFieldText.setLayoutData(gd_upsertFieldText);
		upsertFieldText.setText("Realfire_DataCopy_Id__c");
		
		// Blank first-column cell so the description sits under the text field.
		Label label_2 = new Label(composite, SWT.NONE);
		
		Label lblDefaultSyncField = new Label(composite, SWT.WRAP);
		lblDefaultSyncField.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblDefaultSyncField.setText("Default sync field in target system used to upsert record. Source record id will be copied to this field.");
		
		// These two blank labels form a spacer row between settings.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);

		Label lblAutoActions = new Label(composite, SWT.NONE);
		lblAutoActions.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblAutoActions.setText("Disable Auto Actions");
		
		Composite composite_1 = new Composite(composite, SWT.NONE);
		// Four checkboxes per row, so the fifth box wraps to a second row that the three blank
		// labels below complete.
		GridLayout gl_composite_1 = new GridLayout(4, false);
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		disableTriggers = new Button(composite_1, SWT.CHECK);
		disableTriggers.setText("Disable Triggers");
		
		disableValidationRules = new Button(composite_1, SWT.CHECK);
		disableValidationRules.setText("Disable Validation Rules");
		
		disableWorkflows = new Button(composite_1, SWT.CHECK);
		disableWorkflows.setText("Disable Workflows");
		
		disableDuplicateRules = new Button(composite_1, SWT.CHECK);
		disableDuplicateRules.setText("Disable Duplicate Rules");
		
		disableProcessFlows = new Button(composite_1, SWT.CHECK);
		disableProcessFlows.setText("Disable Process Flows");
		
		Label blankLabel = new Label(composite_1, SWT.NONE);
		
		Label blankLabel1 = new Label(composite_1, SWT.NONE);
		
		Label blankLabel2 = new Label(composite_1, SWT.NONE);
		// Blank first-column cell so the description lines up under the checkboxes.
		new Label(composite, SWT.NONE);
		
		Label lblNewLabel = new Label(composite, SWT.WRAP);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblNewLabel.setText("Select the appropriate auto actions to disable during the copy. Selected actions in Objects being copied over will be disabled and they will be reenabled after copy process is completed. Managed triggers cannot be disabled.");
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		
		Label lblWriteBatchSize = new Label(composite, SWT.NONE);
		lblWriteBatchSize.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblWriteBatchSize.setText("Write Batch Size");
		
		writeBatchSizeText = new Text(composite, SWT.BORDER);
		GridData gd_writeBatchSizeText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_writeBatchSizeText.widthHint = 250;
		writeBatchSizeText.setLayoutData(gd_writeBatchSizeText);
		
		Label label = new Label(composite, SWT.NONE);
		
		Label lblTheBatchSize = new Label(composite, SWT.WRAP);
		lblTheBatchSize.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblTheBatchSize.setText("The batch size to use while writing records to target org. This value can be overwritten at individual object level.");
		
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		
		Label lblThreads = new Label(composite, SWT.NONE);
		lblThreads.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblThreads.setText("Threads");
		
		threadsText = new Text(composite, SWT.BORDER);
		GridData gd_textText = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textText.widthHint = 250;
		threadsText.setLayoutData(gd_textText);
		
		Label label_1 = new Label(composite, SWT.NONE);
		
		Label lblIndicatesNumberOf = new Label(composite, SWT.NONE);
		lblIndicatesNumberOf.setText("Indicates number of threads that we can use to speed up the data read or write process.");
		
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		
		Label lblNewLabel_2 = new Label(composite, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_2.setText("Output Files");
		
		Composite composite_2 = new Composite(composite, 0);
		GridLayout gl_composite_2 = new GridLayout(2, false);
		gl_composite_2.marginHeight = 0;
		gl_composite_2.marginWidth = 0;
		composite_2.setLayout(gl_composite_2);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		saveInputFiles = new Button(composite_2, SWT.CHECK);
		saveInputFiles.setText("Save Input Data Files");
		
		saveOutputFiles = new Button(composite_2, SWT.CHECK);
		saveOutputFiles.setText("Save Output Data Files");
		
		new Label(composite, SWT.NONE);
		
		Label lblIfCheckedThe = new Label(composite, SWT.WRAP);
		lblIfCheckedThe.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblIfCheckedThe.setText("If checked, the input and/or output data records will be written to file and saved. This can be helpful to understand which records are exported from Source and written to destination. Status files are always created.");

		// Must run last, because loadFromOptions writes into every widget created above.
		loadFromOptions();
		
		return mainComposite;
	}

	private void loadFromOptions() {
		// Replaces the default text set when the field was created.
		upsertFieldText.setText(options.getUpsert_field());
		
		disableTriggers.setSelection(options.isDisable_triggers());
		disableValidationRules.setSelection(options.isDisable_validation_rules());
		disableWorkflows.setSelection(options.isDisable_workflows());
		disableDuplicateRules.setSelection(options.isDisable_duplicate_rules());
		disableProcessFlows.setSelection(options.isDisable_process_flows());
		
		saveInputFiles.setSelection(options.isSave_input_data_files());
		saveOutputFiles.setSelection(options.isSave_output_data_files());
		
		// The numbers are shown as decimal text through string concatenation.
		threadsText.setText("" + options.getThreads());
		writeBatchSizeText.setText("" + options.getWrite_batch_size());
	}	
	
	private void saveToOptions() {
		// Blank input falls back to the default sync field name; any other input is passed through
		// Dtils.ensureSuffix with "__c".
		options.setUpsert_field(Dtils.isBlank(upsertFieldText.getText()) ? "Realfire_DataCopy_Id__c"
				: Dtils.ensureSuffix(upsertFieldText.getText(), "__c"));
		
		options.setDisable_triggers(disableTriggers.getSelection());
		options.setDisable_validation_rules(disableValidationRules.getSelection());
		options.setDisable_workflows(disableWorkflows.getSelection());
		options.setDisable_duplicate_rules(disableDuplicateRules.getSelection());
		options.setDisable_process_flows(disableProcessFlows.getSelection());
		
		options.setSave_input_data_files(saveInputFiles.getSelection());
		options.setSave_output_data_files(saveOutputFiles.getSelection());
		
		// Text that Dtils.parseInt cannot read falls back to 5 threads and a write batch size of
		// 200; for example, "8" stores 8 and "abc" stores 5.
		options.setThreads(Dtils.parseInt(threadsText.getText(), 5));
		options.setWrite_batch_size(Dtils.parseInt(writeBatchSizeText.getText(), 200));

	}	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Help is switched off in the constructor, so only OK and Cancel appear.
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Saved before super.okPressed closes the dialog and disposes the widgets being read.
		saveToOptions();
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed 800 by 600 size handed to BaseDialog through this override.
		return new Point(800, 600);
	}
}
