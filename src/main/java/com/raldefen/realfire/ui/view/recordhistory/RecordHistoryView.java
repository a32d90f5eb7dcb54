/*
 * Holds a field-history panel in a plain ViewPart. createPartControl only keeps the parent, and
 * setInput builds the panel on it from a connection, object name and record ids. A static counter
 * hands out secondary ids so several instances can be open at once.
 */
package com.raldefen.realfire.ui.view.recordhistory;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.fieldhistory.FieldHistoryPanel;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class RecordHistoryView extends ViewPart {
	
	public static final String ID = "com.raldefen.realfire.ui.view.recordhistory.RecordHistoryView";

	private Composite parent;
	private FieldHistoryPanel widget;
	
	public RecordHistoryView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		
	}
	
	public void setInput(SalesforceConnection conn, String sobject, List<String> ids) {
		widget = new FieldHistoryPanel(parent, conn, sobject, ids);
	}
	
	@Override
	public void setFocus() {
	}

	/**
	 * Shared by all instances; incrementAndGet makes the first id "1", then "2".
	 */
	private static AtomicInteger secondaryId = new AtomicInteger();
	public static String getNewSecondaryId() {
		return String.valueOf(secondaryId.incrementAndGet());
	}

}
