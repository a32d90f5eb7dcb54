/*
 * Editor input that names one record by its Salesforce connection and Id. Equality and hash code
 * use exactly that pair, so two inputs for the same Id on the same connection compare equal and
 * the workbench can match them to an editor that is already open. The input reports that it does
 * not exist and has no image, persistable form, storage or adapters, and both its name and its
 * tooltip are the bare Id.
 */
package com.raldefen.realfire.ui.editor.ideditor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class IdEditorInput implements IStorageEditorInput {
	
	private SalesforceConnection connection = null;
	private String id = null;
	
	public IdEditorInput(SalesforceConnection connection,String id) {
		this.connection = connection;
		this.id = id;
	}
	
	public SalesforceConnection getConnection() {
		return connection;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returning false keeps the input out of the workbench's recently opened list.
	 */
	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return id;
	}
	
	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return id;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public IStorage getStorage() {
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-based combination in which a null member contributes 0; e.g. with both
		// members null the result is 31*(31*1+0)+0 = 961.
		result = prime * result + ((connection == null) ? 0 : connection.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		IdEditorInput other = (IdEditorInput) obj;
		if (connection == null) {
			if (other.connection != null)
				return false;
		} else if (!connection.equals(other.connection))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
}
