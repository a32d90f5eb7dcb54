/*
 * Holds a list of condition rows in a vertically scrolling container, headed by two radio buttons
 * that choose whether rows are joined by and or or. The radio buttons stay hidden until setSobject
 * is called, and that call also appends a row. Each row gets a random key, and its add and remove
 * callbacks route back to addRow and onRowRemoved. buildWhereClause asks each row for its
 * condition text, drops blank ones and joins the rest with the selected operator.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ConditionGroup extends DisposableComposite {
	private SobjectDetails sobject;
	/**
	 * Rows in display order: buildWhereClause joins them in this order, and onRowRemoved looks
	 * them up here by key.
	 */
	private List<ConditionRow> rows = new ArrayList<>();
	private Runnable onChange;
	
	private ScrolledComposite scroller;
	private Composite rowContainer;
	private Button andButton;
	private Button orButton;
	private SalesforceConnection connection;
	
	public ConditionGroup(Composite parent, SalesforceConnection conn, SobjectDetails sobject, Runnable onChange) {
		super(parent, SWT.NONE);
		
		this.connection = conn;
		this.sobject = sobject;
		this.onChange = onChange;
		
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		scroller = new ScrolledComposite(parent, SWT.V_SCROLL);
		scroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_scroller = new GridLayout(1, false);
		gl_scroller.marginWidth = 0;
		gl_scroller.marginHeight = 0;
		scroller.setLayout(gl_scroller);
		scroller.setLayout(gl_scroller);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		
		rowContainer = new Composite(scroller, SWT.NONE);
		rowContainer.setLayout(new GridLayout(2, false));
		rowContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		andButton = new Button(rowContainer, SWT.RADIO);
		andButton.addSelectionListener(new AndSelectedListener(this, onChange));

		andButton.setSelection(true);
		andButton.setText("And");
		andButton.setVisible(false);
		
		orButton = new Button(rowContainer, SWT.RADIO);
		orButton.setText("Or");
		orButton.addSelectionListener(new OrSelectedListener(this, onChange));
		orButton.setVisible(false);
		
		scroller.setContent(rowContainer);
		// Starting minimum height of 180 pixels for the content; addRow raises it when the rows
		// need more room, so the scroller scrolls instead of squeezing rows.
		scroller.setMinHeight(180);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setSobject(SobjectDetails sobject) {
		// Rows are cleared only when an object was already set and the new one's name differs
		// ignoring case, so setting the same object keeps its rows; either way one new row is
		// appended below.
		if(this.sobject != null && !sobject.getName().equalsIgnoreCase(this.sobject.getName())) {
			clearRows();
		}
		
		this.sobject = sobject;
		
		orButton.setVisible(true);
		andButton.setVisible(true);
		
		addRow();
	}
	
	private void clearRows() {
		rows.forEach(row -> {
			row.dispose();
		});
		
		rows.clear();
	}

	private void addRow() {
		// Each row gets a fresh random key, which its remove listener hands back so onRowRemoved
		// can find it in rows.
		ConditionRow row = new ConditionRow(rowContainer, connection, sobject, UiUtils.randomUuid(), onChange, this::onRowAdded, this::onRowRemoved);
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		rows.add(row);
		
		rowContainer.layout();
		// The scroll minimum is the larger of 180 and the container's preferred height; for
		// example, rows needing 260 pixels give 260, so the scroll bar can reach the last row.
		scroller.setMinHeight(Math.max(180, rowContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT).y));
		scroller.layout();
	}

	private void onRowAdded(String key) {
		addRow();
	}
	
	private void onRowRemoved(String key) {
		// Removing the only row clears its inputs instead of disposing it, so removal through this
		// path leaves at least one row on screen.
		if(rows.size() == 1) {
			ConditionRow row = rows.get(0);
			row.reset();
		} else {
			// An iterator is used so matching rows can be dropped from the list while walking it,
			// without a ConcurrentModificationException.
			Iterator<ConditionRow> iter = rows.iterator();
			
			while (iter.hasNext()) {
				ConditionRow row = iter.next();
				
				if(row.getKey().equalsIgnoreCase(key)) {
					row.dispose();
					iter.remove();
				}
				
			}
			
			rowContainer.layout();
		}
	}
	
	public String buildWhereClause() {
		
		// Rows with no field chosen return null and are skipped. For example, rows Amount = '5',
		// an empty row and Stage != null with And selected give Amount = '5' and Stage != null; if
		// no row yields text, the result is empty.
		return rows.stream()
			.map(c -> c.buildCondition())
			.filter(c->Dtils.isNotBlank(c))
			.collect(Collectors.joining(andButton.getSelection() ? " and " : " or "));
		
	}
}
