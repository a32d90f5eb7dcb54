/*
 * Base input for widget-based editors that belong to one connection and carry a type label.
 * Identity rests on the connection's config id and on getUniqueId, which defaults to the type. Two
 * inputs of the same class with the same connection and type therefore compare equal, and the
 * workbench can use that to match an editor that is already open.
 */
package com.raldefen.realfire.ui.editor.widgeted;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.swt.graphics.Image;

public abstract class WidgetedConnectionEditorInput extends WidgetedEditorInput {

    protected SalesforceConnection conn;
    private String connId;
    private String type;

    public WidgetedConnectionEditorInput(SalesforceConnection conn, String type) {
        this.conn = conn;
        this.type = type;
        // The config id is captured once, and conn must not be null at this point.
        this.connId = conn.getConfigId();
    }

    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // hashCode and equals use the same two values, which keeps them consistent; a subclass
        // that overrides getUniqueId changes both.
        result = prime * result + ((connId == null) ? 0 : connId.hashCode());
        result = prime * result + ((getUniqueId() == null) ? 0 : getUniqueId().hashCode());
        return result;
    }

    protected String getUniqueId() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so inputs of different subclasses never compare equal,
        // even with the same id and type.
        if (getClass() != obj.getClass()) {
            return false;
        }

        WidgetedConnectionEditorInput other = (WidgetedConnectionEditorInput) obj;
        if (connId == null) {
            if (other.connId != null) {
                return false;
            }
        } else if (!connId.equals(other.connId)) {
            return false;
        }

        if (getUniqueId() == null) {
            if (other.getUniqueId() != null) {
                return false;
            }
        } else if (!getUniqueId().equals(other.getUniqueId())) {
            return false;
        }

        return true;
    }

    @Override
    public String getName() {
        // Example: type "Users" and connection name "dev" give "Users - dev".
        return type + " - " + conn.getName();
    }

    @Override
    public String getToolTipText() {
        return null;
    }

}
