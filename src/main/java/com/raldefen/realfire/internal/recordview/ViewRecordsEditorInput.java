/*
 * Editor input that opens a View Records editor on a connection and creates a RecordIdsPanel as
 * its widget. Each instance takes its own key from UiUtils.randomUuid. hashCode and equals add
 * that key on top of the parent's checks, so inputs with different keys never compare equal.
 * setFocus passes focus to the panel made by createWidget.
 */
package com.raldefen.realfire.internal.recordview;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ViewRecordsEditorInput extends WidgetedConnectionEditorInput {
	private String uniqueKey = UiUtils.randomUuid();
	private RecordIdsPanel widget;
	
	public ViewRecordsEditorInput(SalesforceConnection conn) {
		super(conn,  "View Records");
	}


	@Override
	public Image getImage() {
		return UIResources.getImage("record.png");
	};

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite parent) {
		// Kept in a field so setFocus can reach the panel later.
		widget=new RecordIdsPanel(parent, conn);
		return widget;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((uniqueKey == null) ? 0 : uniqueKey.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Exact class match rather than instanceof, so a subclass instance never equals this one.
		if (getClass() != obj.getClass())
			return false;
		ViewRecordsEditorInput other =  (ViewRecordsEditorInput) obj;
		if (uniqueKey == null) {
			if (other.uniqueKey != null)
				return false;
		} else if (!uniqueKey.equals(other.uniqueKey))
			return false;
		return true;
	}


	@Override
	public boolean setFocus() {
		return UiUtils.setFocusQuietly(widget);
	}

}
