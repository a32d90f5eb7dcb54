/*
 * An SWT panel that shows field history for one object, with a toolbar on top and a LoadingPanel
 * below. The LoadingPanel runs loadHistory in a background job and then calls buildTable on the UI
 * thread. loadHistory stores the query result in history, which buildTable reads, so the table can
 * only be built after a load has finished. Each requested field name becomes a column showing each
 * entry's new value for that field.
 */
package com.raldefen.realfire.internal.connection.fieldhistory;

import com.raldefen.realfire.internal.common.datatable.ColumnTypeMapper;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FieldHistoryPanel extends DisposableComposite {

	private List<String> fieldNames;
	
	private SalesforceConnection connection;
	
	private SobjectDetails sobject;

	private ActionToolBar toolbar;

	private DataTable<FieldHistoryEntry> table;

	private LoadingPanel loader;

	private FieldHistoryResult history;

	public FieldHistoryPanel(Composite parent, SalesforceConnection connection, String objectName, List<String> fieldNames) {
		
		super(parent, SWT.NONE);
		
		this.connection = connection;
		
		// The object details come from the connection's cache, and buildTable reads column
		// metadata from them.
		this.sobject = connection.getCachedObjectDetails(objectName);
		
		this.fieldNames = fieldNames;

		// The toolbar is built before the loader so it sits above it. Its reload action reads the
		// loader field only when clicked, after the next line has assigned it.
		buildToolbar(this);
		
		loader = new LoadingPanel(this, null, this::loadHistory, this::buildTable);
		
	}

	private void buildTable(Composite parent) {
		DatatableConfig<FieldHistoryEntry> tc = new DatatableConfig<>();
		tc.setHeaderVisible(false);
		
		for (String name : fieldNames) {
			
			SobjectField f = sobject.getField(name);
			
			// A field missing from the object description falls back to a plain text column
			// labelled with the raw name.
			if (f == null) {
				f = new SobjectField();
				f.setType("text");
				f.setLabel(name);
				f.setName(name);
			}
			
			// An effectively final copy is needed so the column lambda can capture it.
			final SobjectField field = f;
			
			tc.addColumn(field.getLabel(), 
					ColumnTypeMapper.toColumnType(field), 
					200, 
					entry -> entry.getNewValue(field.getName()));
		}
		
		table = new DataTable<FieldHistoryEntry>(parent, tc);
		table.setRows(history.getEntries());
		
		
	}

	private void buildToolbar(Composite parent) {
		
		toolbar = new ActionToolBar(parent);
		// Reload reruns the loader's job, and LoadingPanel ignores the request while a load is
		// still running.
		toolbar.addReloadItem(() -> loader.runWithMessage("Refreshing contents..."));
		toolbar.addSeparator();
		toolbar.addDefaultSearch(newText -> refresh());
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}

	
	/**
	 * Left empty so SWT allows this subclass of Composite.
	 */
	@Override
	protected void checkSubclass() {
	}
	
	
	private void refresh() {
		
	}
	
			
	private void loadHistory(IProgressMonitor monitor) {
		this.history  = connection.getReportManager().queryHistory(sobject.getName(), fieldNames, monitor);
	}


}
