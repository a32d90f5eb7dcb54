/*
 * Scrollable stack of SortPanel2 rows that together produce the ORDER BY clause for the SOQL
 * builder. Setting an object and any change in a row each append a fresh row. Removing disposes
 * rows by field name but keeps at least one. buildOrderBy joins the clauses of rows that hold a
 * sort field. onChange is handed to every row, so the owning dialog regenerates its SOQL when a
 * row changes.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SortPanel extends Composite {

	private SobjectDetails sobject;
	private List<SortPanel2> sortRows = new ArrayList<>();
	private SalesforceConnection connection;
	private ScrolledComposite scrollArea;
	private Composite rowContainer;
	private Runnable onChange;

	public SortPanel(final Composite parent, SalesforceConnection connection, SobjectDetails sobject,
			Runnable onChange) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.sobject = sobject;
		this.onChange = onChange;

		GridLayout parentGridLayout = new GridLayout(1, false);
		parentGridLayout.marginWidth = 0;
		parentGridLayout.marginHeight = 0;
		setLayout(parentGridLayout);

		// The scroll area is created on parent, not on this panel, so it sits beside this panel in
		// the parent's layout.
		scrollArea = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrollArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout scrollLayout = new GridLayout(1, false);
		scrollLayout.marginWidth = 0;
		scrollLayout.marginHeight = 0;
		scrollArea.setLayout(scrollLayout);
		scrollArea.setExpandHorizontal(true);
		scrollArea.setExpandVertical(true);

		rowContainer = new Composite(scrollArea, SWT.NONE);
		rowContainer.setLayout(new GridLayout(1, false));
		rowContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrollArea.setContent(rowContainer);
		scrollArea.setMinHeight(100);

	}

	@Override
	protected void checkSubclass() {

	}

	public void setSobject(SobjectDetails sobject) {
		// Rows are cleared only when the object name differs, ignoring case; the new sobject must
		// not be null once one was set, since its name is dereferenced.
		if (this.sobject != null && !sobject.getName().equalsIgnoreCase(this.sobject.getName())) {
			clearRows();
		}
		this.sobject = sobject;
		// Reselecting the same object keeps the existing rows and still appends another empty row.
		addRow();
	}

	private void clearRows() {
		sortRows.forEach(row -> row.dispose());
		sortRows.clear();
	}

	private void addRow() {
		SortPanel2 row = new SortPanel2(rowContainer, connection, sobject, UiUtils.randomUuid(), onChange,
				this::onRowChanged, this::removeRow);
		sortRows.add(row);
		rowContainer.layout();
		// Minimum height is the rows' natural height but never under 100 pixels, so scrolling
		// begins once the rows outgrow the area.
		scrollArea.setMinHeight(Math.max(100, rowContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT).y));
		scrollArea.layout();
	}

	/**
	 * Any change in a row appends a fresh row, keeping an empty row for the next sort field; the
	 * field name is not used.
	 */
	private void onRowChanged(String fieldName) {
		addRow();
	}

	private void removeRow(String fieldName) {
		// The last remaining row is reset instead of disposed, so the panel never becomes empty.
		if (sortRows.size() == 1) {
			sortRows.get(0).reset();
			return;
		}
		for (Iterator<SortPanel2> iterator = sortRows.iterator(); iterator.hasNext();) {
			SortPanel2 row = iterator.next();
			// Every row whose field matches, ignoring case, is removed, not only the first.
			if (row.getFieldName().equalsIgnoreCase(fieldName)) {
				row.dispose();
				iterator.remove();
			}
		}
		rowContainer.layout();
	}

	/**
	 * Rows without a sort field are skipped; two sorted rows give "order by " plus both clauses
	 * joined by ", ", and none give an empty string.
	 */
	public String buildOrderBy() {
		String orderBy = sortRows.stream().filter(row -> row.hasSortField()).map(row -> row.getOrderClause())
				.collect(Collectors.joining(", "));
		if (Dtils.isNotBlank(orderBy)) {
			orderBy = new StringBuilder("order by ").append(orderBy).toString();
		}
		return orderBy;
	}
}
