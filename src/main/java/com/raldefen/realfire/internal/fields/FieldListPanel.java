/*
 * Wraps a bordered, vertically scrolling SWT List whose contents mirror an ItemsList of strings
 * built with a case-insensitive comparator. setSobject resets the backing items and repopulates
 * the widget, and every repopulation runs the onChange callback.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.ItemsList;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class FieldListPanel extends Composite {
	private ItemsList<String> items;
	private List listWidget;
	private SobjectDetails sobject;
	private Runnable onChange;

	public FieldListPanel(Composite parent, Runnable onChange) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		// A null callback is replaced by a no-op so fillList can run it unconditionally.
		this.onChange = onChange == null ? () -> {} : onChange;
		this.items = new ItemsList<String>(String.CASE_INSENSITIVE_ORDER, true);
		this.listWidget = new List(this, SWT.BORDER | SWT.V_SCROLL);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setSobject(SobjectDetails sobject) {
		// Passing an object with the same name as the current one, ignoring case, keeps the list
		// and fires no change. The first call always proceeds because there is no previous object.
		if (this.sobject!= null && sobject.getName().equalsIgnoreCase(this.sobject.getName()))
			return;
		
		this.sobject = sobject;
		this.items.clear();
		fillList(items.getItems());
	}

	public java.util.List<String> getItems() {
		return items.getItems();
	}
	
	private void fillList(java.util.List<String> items) {
		// List.setItems replaces all entries at once, so the widget ends up holding exactly the
		// given items.
		listWidget.setItems(items.toArray(new String[items.size()]));
		onChange.run();
	}
	
}
