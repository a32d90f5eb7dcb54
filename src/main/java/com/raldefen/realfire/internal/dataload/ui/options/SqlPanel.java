/*
 * Edits an SQL statement that is turned into Salesforce SOQL for SQL-based delete, update, purge
 * and undelete loads. The constructor builds a four-column grid with the editor and three action
 * buttons, then loads the "sql" property. Each button first calls isOptionsValid, which rejects
 * blank text and calls buildSoql so that conversion errors are reported through errorHandler.
 * buildSoql picks the SfSqlUtils conversion from dataloadType, and two of the buttons then run a
 * record count through the connection under a progress display.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.Properties;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TextEditorPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SqlPanel extends SourceOptionsPanel {

	private TextEditorPanel sqlEditor;
	private SalesforceConnection connection;
	private DataloadType dataloadType;
	private Properties<?> properties3;
	/**
	 * Used only by the update conversion, which passes each expression to validate.
	 */
	private FormulaService formulaService = new FormulaServiceImpl();
	
	public SqlPanel(Composite parent, SalesforceConnection connection, DataloadType dataloadType, Properties<?> properties, Runnable changeListener, Consumer<StatusMessage> errorHandler) {
		super(parent, properties, changeListener, errorHandler);
		this.connection = connection;
		this.dataloadType = dataloadType;
		this.properties3 = properties;
		// Row one holds the label plus the editor spanning three columns; row two holds an empty
		// cell followed by the three buttons.
		GridLayout gl_sqlComposite = new GridLayout(4, false);
		gl_sqlComposite.marginWidth = 0;
		gl_sqlComposite.marginHeight = 0;
		setLayout(gl_sqlComposite);
		
		Label lblSql = new Label(this, SWT.NONE);
		lblSql.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblSql.setText("Sql");
		
		sqlEditor = new TextEditorPanel(this);
		sqlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		// empty cell below the label
		new Label(this, SWT.NONE);
		Button validateBtn = new Button(this, SWT.NONE);
		validateBtn.setText("Validate Sql");
		validateBtn.addSelectionListener(UiUtils.createSelectionAdapter(e -> validateSql()));
		
		Button viewSoqlbtn = new Button(this, SWT.NONE);
		viewSoqlbtn.setText("View Generated Soql");
		viewSoqlbtn.addSelectionListener(UiUtils.createSelectionAdapter(e -> viewGeneratedSoql()));
		
		Button viewRecords = new Button(this, SWT.NONE);
		viewRecords.setText("View Impacted Records Count");
		viewRecords.addSelectionListener(UiUtils.createSelectionAdapter(e -> estimateRecordCount()));
		
		loadSql();
	}
	
	private void estimateRecordCount() {
		if(!isOptionsValid()) {
			return;
		}
		String soql = buildSoql();
		// runWithProgressResult returns an untyped result, so it is cast to Long and unboxed into
		// count.
		long count = (Long) UiUtils.runWithProgressResult("Estimating Record Count...", -1, m -> {
			// The flag is true only for purge and undelete types, so only those counts use the
			// deleted-records variant.
			return connection.countRecordsWithDeleted(soql, dataloadType.isSqlPurge() || dataloadType.isSqlUndelete(), m);
		});
		errorHandler.accept(StatusMessage.createInfo("Specified "+ operationName() +" statement would impact about "+ count +" records"));
	}
	
	/**
	 * Validation runs the same count query as estimateRecordCount but discards the count; the
	 * success message is posted only once that call has returned.
	 */
	private void validateSql() {
		if(!isOptionsValid()) {
			return;
		}
		String soql = buildSoql();
		UiUtils.runWithProgressResult("Validating Sql and generated Soql...", -1, m -> {
			return connection.countRecordsWithDeleted(soql, dataloadType.isSqlPurge() || dataloadType.isSqlUndelete(), m);
		});
		errorHandler.accept(StatusMessage.createInfo("Sql validated successfully"));
	}
	
	private void viewGeneratedSoql() {
		if(!isOptionsValid()) {
			return;
		}
		UiUtils.showInfoDialog("Generated Soql", buildSoql());
	}
	
	/**
	 * Returns blank text unchanged, which may be null. Otherwise the type checks run in order with
	 * delete first, and any type outside the four throws, which isOptionsValid catches and reports
	 * like a conversion error.
	 */
	private String buildSoql() {
		String sql = sqlEditor.getText();
		if(StringUtils.isBlank(sql)) {
			return sql;
		}
		
		if(dataloadType.isSqlBasedDelete()) {
			return SfSqlUtils.convertDeleteToSoqlStmt(sql);
		} else if(dataloadType.isSqlUpdate()) {
			return SfSqlUtils.convertUpdateToSoqlStmt(sql, expr -> formulaService.validate(expr));
		} else if(dataloadType.isSqlPurge()) {
			return SfSqlUtils.convertPurgeToSoqlStmt(sql);
		} else if(dataloadType.isSqlUndelete()) {
			return SfSqlUtils.convertUndeleteToSoqlStmt(sql);
		} else {
			throw new UnsupportedOperationException("Unsupported dl type to view soql "+ dataloadType);
		}
	}
	
	private void loadSql() {
		// emptyIfNull gives the editor an empty string when the property is unset.
		sqlEditor.setText(SourceLanguage.sfsql, Dtils.emptyIfNull(properties3.getString("sql")));
	}
	
	@Override
	protected void checkSubclass() {
	}
	
	@Override
	protected void applyChanges() {
		// nullIfEmpty stores null rather than an empty string when the editor is empty, which
		// mirrors loadSql.
		properties3.setString("sql", Dtils.nullIfEmpty(sqlEditor.getText()));
	}
	
	@Override
	public boolean isOptionsValid() {
		if(StringUtils.isBlank(sqlEditor.getText())) {
			errorHandler.accept(StatusMessage.createError("Please enter a valid sql "+ operationName() +" statement"));
			sqlEditor.setFocus();
			return false;
		}
		
		// buildSoql is called only for its exceptions; any exception's message becomes the error
		// status.
		try {
			buildSoql();
			return true;
		} catch (Exception e) {
			errorHandler.accept(StatusMessage.createError(e.getMessage()));
			sqlEditor.setFocus();
			return false;
		}
	}
	
	/**
	 * Every type that is not delete-based is labelled "update", including purge and undelete.
	 */
	private String operationName() {
		return dataloadType.isSqlBasedDelete() ? "delete" : "update";
	}

}
