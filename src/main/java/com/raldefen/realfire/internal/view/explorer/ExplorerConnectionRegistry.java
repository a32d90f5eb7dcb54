/*
 * Keeps one shared, sorted list of explorer root nodes, one ExplorerConnection per
 * SalesforceConnection, plus a map from configuration id to that node. The list is built on the
 * first getConnections call from ConnectionService. Every node made through createConnection is
 * also put in the map, so add and remove keep list and map in step. Lookups go from an object that
 * provides a connection, or from a path string, to the root node and then down to the matching
 * explorer entity.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExplorerConnectionRegistry {

	public static ExplorerConnectionRegistry instance= new ExplorerConnectionRegistry();
	private List<ExplorerConnection> connections;

	/**
	 * Keyed by getConfigId; addConnection checks it to skip a connection already shown, and
	 * getEntityFor uses it to find the root.
	 */
	private Map<String, ExplorerConnection> connectionsByKey=new HashMap<>();
	private ExplorerConnectionRegistry() {

	}

	public List<ExplorerConnection> getConnections() {
		if (connections==null) {
			List<SalesforceConnection> sfConnections = ConnectionService.instance.getConnections();
			// Built once and then cached; later changes come only through addConnection and
			// removeConnection, not from ConnectionService again.
			connections=sfConnections.stream().map(sfConnection->createConnection(sfConnection)).sorted().collect(Collectors.toList());
		}
		return connections;
	}

	private ExplorerConnection createConnection(SalesforceConnection sfConnection) {
		ExplorerConnection explorerConnection = new ExplorerConnection(sfConnection);
		connectionsByKey.put(sfConnection.getConfigId(),explorerConnection);
		return explorerConnection;
	}

	/**
	 * The cast only holds when getEntityFor returns a root, which it does for a
	 * SalesforceConnection; other providers resolve to child entities.
	 */
	public ExplorerConnection getConnectionFor(Object object) {
		return (ExplorerConnection) getEntityFor(object);
	}

	public ExplorerBase getEntityFor(Object object) {
		if (object instanceof ConnectionProvider) {
			SalesforceConnection sfConnection = ((ConnectionProvider)object).getConnection();
			ExplorerConnection explorerConnection=connectionsByKey.get(sfConnection.getConfigId());
			if (explorerConnection==null) return null;
			
			// A connection maps to its root node; any other provider is resolved by the root's own
			// lookup.
			if (object instanceof SalesforceConnection) {
				return explorerConnection;
			}
			return explorerConnection.getExplorerEntity(object);
		}
		return null;
	}

	public void addConnection(SalesforceConnection sfConnection) {
		// Locks on the list built by getConnections, so that call must have run first.
		synchronized (connections) {
			if (!connectionsByKey.containsKey(sfConnection.getConfigId())) {
				connections.add(createConnection(sfConnection));
				sortConnections();
			}	
		}
	}

	private void sortConnections() {
		Collections.sort(connections);
	}

	public void removeConnection(SalesforceConnection sfConnection) {
		synchronized (connections) {
			Iterator<ExplorerConnection> itr = connections.iterator();
			while (itr.hasNext()) {
				ExplorerConnection next = itr.next();
				// Every node with the same config id is dropped, then the map key, and the list is
				// sorted again.
				if (sfConnection.getConfigId().equals(next.getConnection().getConfigId())) {
					itr.remove();
				}
			}
			connectionsByKey.remove(sfConnection.getConfigId());
			sortConnections();
		}
	}

	public ExplorerBase getEntityByPath(String uniqueId) {
		// For "MyOrg/metadata/ApexClass/Foo", connName is "MyOrg" and entityPath is
		// "ApexClass/Foo"; without "/metadata/" the path is empty, and without "/" the whole
		// string is taken as the name.
		String connName=StringUtils.substringBefore(uniqueId, "/");
		String entityPath=StringUtils.substringAfter(uniqueId, "/metadata/");
		SalesforceConnection sfConnection = ConnectionService.instance.findConnectionByName(connName);
		ExplorerConnection connection=getConnectionFor(sfConnection);
		if (connection!=null) {
			return connection.getExplorerEntity(entityPath);
		}
		return null;
	}

	public ExplorerMetadataBase getMetadataFor(SalesforceConnection sfConnection, String serviceName) {
		ExplorerConnection connection = getConnectionFor(sfConnection);
		if (connection!=null) {
			return (ExplorerMetadataBase) connection.getExplorerEntity(serviceName);
		}
		return null;
	}
}
