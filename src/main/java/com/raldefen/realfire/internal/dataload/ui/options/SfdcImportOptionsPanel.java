/*
 * Form for import (write) settings: API type, write batch size, null handling, bulk processing
 * mode, Id/status write-back, skipping records that have an Id, and assignment rule. It uses the
 * same two-row-per-setting grid as the export panel. The API type combo drives the batch size
 * field. loadFromProperties fills every widget and asks the AssignmentRuleSelector to restore its
 * part. isValid defers entirely to that selector. saveToProperties writes the panel's keys and
 * then has the selector save.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.Properties;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dataload.ui.BulkBatchSelector;
import com.raldefen.realfire.internal.dataload.ui.ParallelSerialSelector;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SfdcImportOptionsPanel extends MarginDisposableComposite {
	private BulkBatchSelector apiTypeCombo;
	private ParallelSerialSelector bulkModeCombo;
	private Button processNullValuesButton;
	private Text writeBatchSizeText;
	private Button writeIdStatusButton;
	private Button ignoreWithIdButton;

	private AssignmentRuleSelector assignmentRuleSelector;
	
	private Properties<?> properties; 

	public SfdcImportOptionsPanel(Composite parent, SalesforceConnection connection, Properties<?> properties) {
		super(parent);

		this.properties = properties;
		Composite container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Api Type");

		apiTypeCombo = new BulkBatchSelector(container, null);
		// Any change to the API type text overwrites whatever batch size was typed. Exactly "bulk"
		// (case-sensitive) gives 10000, and any other text gives 200. The lambda refers to
		// writeBatchSizeText, which is only assigned further down, so it relies on that assignment
		// happening before the listener fires.
		apiTypeCombo.addModifyListener(e -> {
			if(apiTypeCombo.getText().equals("bulk")) {
				writeBatchSizeText.setText("10000");
			} else {
				writeBatchSizeText.setText("200");
			}
		});
		
		// Empty left-column cell, so the help text sits under the combo. Each setting below
		// repeats this pattern.
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Specify the API type to save records in Salesforce. " +
				"Depending on the selection dataloader will use Batch or Bulk API.");
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Write Batch Size");

		writeBatchSizeText = new Text(container, SWT.BORDER);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd.widthHint = 100;
		writeBatchSizeText.setLayoutData(gd);
		
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Batch size to use while saving records. This is applicable only if API Type is 'Batch'. If you leave it blank, "
				+ "default batch size (200) will be used.");	
		
		label = new Label(container, SWT.NONE);
		// clicking the label toggles the checkbox
		label.addMouseListener(UiUtils.createMouseAdapter(e -> processNullValuesButton.setSelection(!processNullValuesButton.getSelection())));
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Process Null Values");

		processNullValuesButton = new Button(container, SWT.CHECK);
		
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("If checked, empty values in the input file will be saved to Salesforce. If unchecked, only non-blank values will be saved.");
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		label.setText("Bulk Api Mode");

		// Added with no layout data of its own, unlike the batch size field.
		bulkModeCombo = new ParallelSerialSelector(container, null);
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Bulk API Processing mode. If parallel, various records may be inserted in parallel.");

		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Write Id/Status to Input File");

		writeIdStatusButton = new Button(container, SWT.CHECK);
		
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.NONE);
		label.setText("If checked, generated Id and Realfire status fields will be written to input file.");

		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Ignore Records with Id");

		ignoreWithIdButton = new Button(container, SWT.CHECK);
		
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Insert Only: If checked, Input records with Id populated will not be processed. This allows you to fix any errored records and rerun the insert "
				+ "without creating duplicate records.");
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Assignment Rule");
		
		// Gets the same connection and properties. Its loading, validation and saving are driven
		// from this panel's loadFromProperties, isValid and saveToProperties.
		assignmentRuleSelector = new AssignmentRuleSelector(container, connection, properties);
		
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setText("Batch API Only: Select the required Assignment Rule options");

		loadFromProperties();
	}
	
	private void loadFromProperties() {
		String apitype = Dtils.firstNotBlank(properties.getString("api_type"), SfdcApiType.batch.toString());
		apiTypeCombo.setText(apitype);
		
		// Batch size is set after the API type, so the stored value replaces whatever the combo's
		// listener may have written. This comparison ignores case, unlike the listener's "bulk"
		// check. Batch asks for default 200 with bounds 1 to 200, and any other type asks for
		// default 10000 with bounds 1 to 10000. Example: api_type "bulk" with no write_batch_size
		// requests the default 10000.
		if(apitype.equalsIgnoreCase(SfdcApiType.batch.toString())) {
			writeBatchSizeText.setText(properties.getInt("write_batch_size", 200, 1, 200) + "");
		} else {
			writeBatchSizeText.setText(properties.getInt("write_batch_size", 10000, 1, 10000) + "");
		}
		
		// No fallback is applied here. The stored mode is passed to the combo as read.
		bulkModeCombo.setText(properties.getString("bulk_api_processing_mode"));
		processNullValuesButton.setSelection(properties.getBoolean("process_null_values", false));
		// Write-back and ignore-with-Id default to checked when the key is absent, while
		// process_null_values defaults to unchecked.
		writeIdStatusButton.setSelection(properties.getBoolean("write_idstatus_to_input_source", true));
		ignoreWithIdButton.setSelection(properties.getBoolean("ignore_records_with_id_during_insert", true));
		
		assignmentRuleSelector.restoreSelection();
	}

	/**
	 * Only the assignment rule is checked. API type, batch size and the other fields are saved
	 * without validation.
	 */
	public boolean isValid(Consumer<StatusMessage> errorHandler) {
		if(!assignmentRuleSelector.validate(errorHandler)) {
			return false;
		}
		
		return true;
	}
	
	public void saveToProperties() {
		properties.setString("api_type", apiTypeCombo.getText());
		properties.setString("bulk_api_processing_mode", bulkModeCombo.getText());
		properties.setBoolean("process_null_values", processNullValuesButton.getSelection());
		// Dtils.parseInt gets 200 as its fallback whatever the API type, and no bounds are
		// applied. So unparsable text under bulk is stored as 200, not 10000.
		properties.setInt("write_batch_size", Dtils.parseInt(writeBatchSizeText.getText(), 200));
		properties.setBoolean("write_idstatus_to_input_source", writeIdStatusButton.getSelection());
		properties.setBoolean("ignore_records_with_id_during_insert", ignoreWithIdButton.getSelection());
		
		// Called after this panel's own keys are written, keeping the selector's save as the last
		// step.
		assignmentRuleSelector.saveSelection();
	}
}
