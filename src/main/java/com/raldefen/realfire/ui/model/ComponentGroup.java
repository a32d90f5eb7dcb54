/*
 * Models one group of components of a single type on one connection, such as all objects, and
 * loads its member list on demand. The component list doubles as the loaded flag: readDetails
 * posts success to the UI thread at once when the list is set, and otherwise waits on the
 * connection and schedules a list retrieval job with the caller's success and failure callbacks.
 * setComponents and wireUpHierarchy keep each component linked back to the group and the group
 * linked to its connection. A side map of attributes holds loose per-group values.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.model.ComponentType;
import com.raldefen.realfire.internal.retrieval.ListRetrievalJob;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentGroup extends RemoteDetailsObject implements JsonSerializable, ConnectionProvider {
	
	private ComponentType type = null;
	private List<?> components = null;
	
	/**
	 * This flag, the attribute map and the connection are transient, so Java serialization leaves
	 * them out.
	 */
	private transient boolean serverRefreshed = false;
	private transient Map<String, Object> attributes = new HashMap<>();
	
	public ComponentGroup() {
	}
	
	public ComponentGroup(ComponentType type) {
		this(type, null);
	}

	public ComponentGroup(ComponentType type, 
			List<Component> components) {
		super();
		this.type = type;
		this.setComponents(components);
	}
	
	public boolean isServerRefreshed() {
		return serverRefreshed;
	}

	public void setServerRefreshed(boolean serverRefreshed) {
		this.serverRefreshed = serverRefreshed;
	}
	
	public void setAttribute(String attribName, Object value) {
		attributes.put(attribName,  value);
	}
	
	public Object getAttribute(String attribName) {
		return attributes.get(attribName);
	}

	private transient SalesforceConnection connection = null;
	@Override	
	public SalesforceConnection getConnection() {
		return connection;
	}

	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
	}
	
	public ComponentType getType() {
		return type;
	}

	public void setType(ComponentType type) {
		this.type = type;
	}

	public List<? extends Component> getComponents() {
		return (List<? extends Component>) components;
	}

	/**
	 * Points every component back at this group before storing the list; a null list is stored as
	 * is and makes isDetailsAvailable return false.
	 */
	public void setComponents(List<? extends Component> components) {
		if (components != null) {
			for (Component comp: components) {
				comp.setGroup(this);	
			}
		}
		
		this.components = components;
	}
	
	/**
	 * Identity is the connection plus the type, not the components, so two groups of one type on
	 * the same connection are equal; changing either field while the group sits in a hash-based
	 * collection changes its hash.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connection == null) ? 0 : connection.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ComponentGroup other = (ComponentGroup) obj;
		if (connection == null) {
			if (other.connection != null)
				return false;
		} else if (!connection.equals(other.connection))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	@Override
	public boolean isDetailsAvailable() {
		if (this.components != null) {
			return true;
		}
		
		return false;
	}

	/**
	 * When the member list is already loaded, the success callback is posted to the UI thread and
	 * no retrieval starts.
	 */
	public void readDetails(final Runnable successRunnable, final Runnable failureRunnable) {
		// If already available then just invoke success
		if (isDetailsAvailable()) {
			UiUtils.runOnUiThread(successRunnable);
			return;
		}
		
		// Marks retrieval as started before anything is scheduled; the failure callback below ends
		// it again.
		startDetailsRetrieval();
		
		// Schedule retrieval when connection is possible
		boolean proceed = getConnection().runWhenConnected(new Runnable() {
			public void run() {
				readDetails(successRunnable, failureRunnable);
			}
		}, new Runnable() {
			public void run() {
				endDetailsRetrieval();
				UiUtils.runOnUiThread(failureRunnable);
			}
		});
		
		// Schedule a job if connection is available
		if (proceed) {
			UiUtils.runJob(new ListRetrievalJob(this, successRunnable, failureRunnable, false));
		}
	}

	@JsonIgnore	
	public void wireUpHierarchy(SalesforceConnection connection) {
		this.setConnection(connection);
		if (this.getComponents() != null) {
			
			for(Component comp: this.getComponents()) {
				comp.wireUpHierarchy(this);
			}
		}
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public boolean isObjectsGroup() {
		if (this.getType() == ComponentType.OBJECTS)
			return true;
		
		return false;
	}
}
