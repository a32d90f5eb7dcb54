/*
 * Editor input that opens an ObjectEditor for one object and can also carry a field, a starting
 * tab and a sub-value. Identity is the connection's config id plus the object name, captured at
 * construction. Inputs for the same object therefore compare equal whatever tab or field they
 * carry, so the workbench can match them to an open editor. The setters return this, so callers
 * can chain them after construction.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ObjectEditorInput implements ConnectionProvider, IEditorInput {
	private SobjectDetails object = null;
	private SobjectField field = null;
	/**
	 * Defaults to fields; setTab keeps it non-null.
	 */
	private ObjectEditorTab tab = ObjectEditorTab.fields;
	private String connId;
	private String sobjName;
	private Object subValue;
	
	public ObjectEditorInput(SobjectDetails object) {
		this(object, null);
	}

	public ObjectEditorInput(SobjectDetails object, SobjectField field) {
		this.object = object;
		this.field = field;
		// object and its connection must be non-null here; the id and name are stored at this
		// point, so equality keeps using the values seen at construction.
		this.connId = object.getConnection().getConfigId();
		this.sobjName = object.getName();
	}

	public SobjectField getField() {
		return field;
	}

	public ObjectEditorInput setField(SobjectField field) {
		this.field = field;
		return this;
	}

	public SobjectDetails getObject() {
		return object;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return object.getLabel();
	}
	
	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		// E.g. an object labelled Account on a connection named Prod gives "Account (Prod)".
		return object.getUILabel() + " (" + object.getConnection().getName() + ")"; 
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connId == null) ? 0 : connId.hashCode());
		result = prime * result + ((sobjName == null) ? 0 : sobjName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectEditorInput other = (ObjectEditorInput) obj;
		if (connId == null) {
			if (other.connId != null)
				return false;
		} else if (!connId.equals(other.connId))
			return false;
		if (sobjName == null) {
			if (other.sobjName != null)
				return false;
		} else if (!sobjName.equals(other.sobjName))
			return false;
		return true;
	}

	@Override
	public SalesforceConnection getConnection() {
		// Read from the object on each call rather than derived from connId.
		return object.getConnection();
	}

	public ObjectEditorTab getTab() {
		return tab;
	}

	public ObjectEditorInput setTab(ObjectEditorTab tab) {
		// Passing null resets the tab to fields instead of clearing it.
		this.tab = Dtils.firstNotNull(tab, ObjectEditorTab.fields);
		return this;
	}

	public Object getSubValue() {
		return subValue;
	}

	public ObjectEditorInput setSubValue(Object subValue) {
		this.subValue = subValue;
		return this;
	}
	
}
