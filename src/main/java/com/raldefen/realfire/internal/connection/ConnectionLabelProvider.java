/*
 * Labels each combo entry with its connection name; every element is cast to SalesforceConnection,
 * so the viewer input must hold only connections.
 */
package com.raldefen.realfire.internal.connection;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class ConnectionLabelProvider extends ColumnLabelProvider {
    final ConnectionCombo owner;

    ConnectionLabelProvider(ConnectionCombo owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        return ((SalesforceConnection) element).getName();
    }
}
