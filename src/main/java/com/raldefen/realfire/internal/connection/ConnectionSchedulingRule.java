package com.raldefen.realfire.internal.connection;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A scheduling rule that conflicts with other rules for the same connection
 * while that connection's details are being loaded.
 */
public class ConnectionSchedulingRule implements ISchedulingRule {
    private SalesforceConnection connection = null;

    public ConnectionSchedulingRule(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * A rule contains only itself.
	 */
	public boolean contains(ISchedulingRule rule) {
        if (this == rule) {
            return true;
        }
        return false;
    }

    /**
     * Two rules for the same connection, compared with equals, conflict only while its
     * details-loaded flag is set. Otherwise their jobs may run at the same time.
     */
    public boolean isConflicting(ISchedulingRule rule) {
        if (rule == this) {
            return true;
        }
        if (rule instanceof ConnectionSchedulingRule) {
        	ConnectionSchedulingRule thatRule = (ConnectionSchedulingRule) rule;
        	if(thatRule.connection.equals(connection) && connection.isDetailsLoaded()) {
        		return true;
        	}
        }
        return false;
    }
    
}
