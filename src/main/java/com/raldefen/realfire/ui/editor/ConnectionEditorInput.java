/*
 * Editor input that carries a Salesforce connection and the tab to open, and supplies the editor's
 * name and tooltip. Equality and hash code use only the connection, so two inputs for the same
 * connection but different tabs compare equal. Workbench lookups of an already open editor by its
 * input rely on that equality.
 */
package com.raldefen.realfire.ui.editor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ConnectionEditorInput implements ConnectionProvider, IEditorInput {
    private SalesforceConnection conn = null;
    private ConnectionTab tab;

    public ConnectionEditorInput(SalesforceConnection conn, ConnectionTab tab) {
        this.conn = conn;
        // A null tab becomes overview here, so getTab never returns null.
        this.tab = tab == null ? ConnectionTab.overview : tab;
    }

    public SalesforceConnection getConnection() {
		return conn;
	}
    
    public ConnectionTab getTab() {
        return tab;
    }
    
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		// Because exists is false and no persistable is given, the input stays out of the recently
		// opened list and is not saved with workbench state.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return conn.getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		// The tooltip is the name with the configured username in parentheses, e.g. "Dev (admin)".
		return conn.getName() + " (" + conn.getConfigUsername() + ")";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses the connection alone, matching equals.
		result = prime * result + ((conn == null) ? 0 : conn.hashCode());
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
		ConnectionEditorInput other = (ConnectionEditorInput) obj;
		if (conn == null) {
			if (other.conn != null)
				return false;
		} else if (!conn.equals(other.conn))
			return false;
		return true;
	}
}
