/*
 * Shows one text field for a bulk job id and a button that opens that job. The field is filled
 * from the "bulk_job_id" property when the panel is built, and applyChanges writes it back.
 * isOptionsValid rejects a blank id: it reports the error through the handler given to the
 * constructor and moves focus to the field.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.Properties;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BulkJobIdPanel extends SourceOptionsPanel {
	private Properties<?> properties;
	
	/**
	 * Package-visible rather than private because ViewJobListener reads its text directly when the
	 * button is clicked.
	 */
	Text jobIdText;

	public BulkJobIdPanel(Composite sash, SalesforceConnection connection, Properties<?> properties, Runnable toggleSidebar, Consumer<StatusMessage> errorHandler) {
		super(sash, properties, toggleSidebar, errorHandler);
		
		this.properties = properties;

		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		label.setText("Bulk Job Id");
		
		jobIdText = new Text(this, SWT.BORDER);
		jobIdText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		Button b = new Button(this, SWT.NONE);
		b.addSelectionListener(new ViewJobListener(this, errorHandler, connection));
		b.setText("View Job in Salesforce");
		// Spans both columns of the two-column grid, so the button sits on its own row below the
		// label and the field.
		b.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));
		
		// Must run after jobIdText is created, since it writes into it. A null property value goes
		// through Dtils.emptyIfNull before setText.
		loadJobId();
	}
	
	private void loadJobId() {
		jobIdText.setText(Dtils.emptyIfNull(properties.getString("bulk_job_id")));
	}
	
	@Override
	protected void checkSubclass() {
	}

	@Override
	protected void applyChanges() {
		// Stores the raw text, blank or not. Blankness is checked only in isOptionsValid.
		properties.setString("bulk_job_id", jobIdText.getText());
	}

	@Override
	public boolean isOptionsValid() {
		// StringUtils.isBlank also treats whitespace-only text as blank, so an id of "  " is
		// rejected here.
		if(StringUtils.isBlank(jobIdText.getText())) {
			errorHandler.accept(StatusMessage.createError("Please specify Bulk Job Id"));
			jobIdText.setFocus();
			return false;
		}
		
		return true;
	}

}
