/*
 * Describes a parent/child browser editor on a connection: it supplies the editor's icon and, when
 * the editor is shown, builds a ParentChildBrowserPanel from the connection and the starting
 * record ids given at construction.
 */
package com.raldefen.realfire.internal.parentchildbrowser;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ParentChildBrowserEditorInput extends WidgetedConnectionEditorInput {

	/**
	 * Starting record ids, kept as given and passed unchanged to the panel in createWidget; may be
	 * null, which the panel turns into an empty list.
	 */
	private List<String> rootIds;
	// Random key so that each opened browser is a distinct editor input
	private String identityKey = UiUtils.randomUuid();

	public ParentChildBrowserEditorInput(SalesforceConnection connection, List<String> rootIds) {
		super(connection, "Parent/Child Browser");
		this.rootIds = rootIds;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("field_parent.png");
	}


	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// conn is the connection held by the superclass, so the panel works against the same
		// connection the input was opened with.
		return new ParentChildBrowserPanel(comp, conn, rootIds);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the per-instance key into the superclass hash with the usual prime 31, so inputs
		// that are equal under the superclass still get different hashes.
		result = prime * result + ((identityKey == null) ? 0 : identityKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Equality needs the superclass fields to match, the exact same class and the same
		// identity key, so two inputs are equal only when one is the other.
		if (getClass() != obj.getClass())
			return false;
		ParentChildBrowserEditorInput other = (ParentChildBrowserEditorInput) obj;
		if (identityKey == null) {
			if (other.identityKey != null)
				return false;
		} else if (!identityKey.equals(other.identityKey))
			return false;
		return true;
	}


}
