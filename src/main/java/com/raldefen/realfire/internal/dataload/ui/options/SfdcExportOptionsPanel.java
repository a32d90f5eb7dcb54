/*
 * Form for export (read) settings: API type, read batch size, include deleted records, export file
 * folders and PK chunking. Each setting takes two rows of the two-column grid: first the label and
 * its control, then an empty cell and a help text. loadFromProperties fills the widgets from the
 * Properties passed in. saveToProperties writes them back under the same keys, and the owning
 * dialog decides when to call it.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.Properties;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.dataload.ui.BulkBatchSelector;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SfdcExportOptionsPanel extends MarginDisposableComposite {
	private BulkBatchSelector apiTypeCombo;
	private Button pkChunkingButton;
	private Button includeDeletedButton;
	private Text batchSizeText;
	private Button exportFoldersButton;
	
	private Properties<?> properties;

	public SfdcExportOptionsPanel(Composite parent, Properties<?> properties) {
		super(parent);
		this.properties = properties;

		Composite container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("API Type");

		apiTypeCombo = new BulkBatchSelector(container, null);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 100;
		apiTypeCombo.setLayoutData(gd);
		
		// Empty placeholder for the left column, so the help text below lands under the control in
		// the right column. The same pattern repeats for every setting.
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("The API type to use while reading records from Salesforce");
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Batch Size");

		batchSizeText = new Text(container, SWT.BORDER);
		gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd.widthHint = 100;
		batchSizeText.setLayoutData(gd);
		
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Number of records to read per batch. Depends on the API. " +
				"Salesforce may or may not honor this value.");
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Include Deleted Records");

		includeDeletedButton = new Button(container, SWT.CHECK);
		
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("If checked, then deleted records will be included in records read.");
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Export File Folders");

		exportFoldersButton = new Button(container, SWT.CHECK);
		
		label = new Label(container, SWT.NONE);
		
		label = new Label(container, SWT.NONE);
		label.setText("If checked, will export the file folders");

		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		label.setText("Enable PK Chunking");
		// clicking the label toggles the checkbox
		label.addMouseListener(UiUtils.createMouseAdapter(e -> pkChunkingButton.setSelection(!pkChunkingButton.getSelection())));

		pkChunkingButton = new Button(container, SWT.CHECK);
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("[Bulk API Only] If checked, PK chunking will be enabled while reading records using Bulk API. "
				+ "This is helpful if you have massive number of records to be exported.");

		// Runs at the end of the constructor, once every widget exists.
		loadFromProperties();
	}

	public void loadFromProperties() {
		// A missing or blank api_type falls back to the string form of SfdcApiType.batch.
		String apitype = Dtils.firstNotBlank(properties.getString("api_type"), SfdcApiType.batch.toString());
		apiTypeCombo.setText(apitype);
		
		// These three flags are read with no explicit default, unlike the import panel, which
		// passes one for each boolean.
		includeDeletedButton.setSelection(properties.getBoolean("include_deleted_records"));
		exportFoldersButton.setSelection(properties.getBoolean("export_folders"));
		pkChunkingButton.setSelection(properties.getBoolean("bulk_api_pk_chunking_enabled"));
		// Asks for read_batch_size with default 2000 and bounds 1 and 2000. Appending "" turns the
		// int into text.
		batchSizeText.setText(properties.getInt("read_batch_size", 2000, 1, 2000) + "");
	}
	
	public void saveToProperties() {
		properties.setString("api_type", apiTypeCombo.getText());
		properties.setBoolean("include_deleted_records", includeDeletedButton.getSelection());
		properties.setBoolean("bulk_api_pk_chunking_enabled", pkChunkingButton.getSelection());
		// The text goes through Dtils.parseInt with 2000 as its fallback. Unlike loading, no 1 to
		// 2000 bounds are passed here.
		properties.setInt("read_batch_size", Dtils.parseInt(batchSizeText.getText(), 2000));
		properties.setBoolean("export_folders", exportFoldersButton.getSelection());
	}
}
