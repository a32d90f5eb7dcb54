/*
 * Holds the limit entries read for an org together with the connection they came from.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class OrgLimits
{
    private SalesforceConnection connection;
    private List<OrgLimitEntry> entries = new ArrayList<>();
    
    public List<OrgLimitEntry> getEntries()
    {
        return entries;
    }
    public OrgLimits setEntries(List<OrgLimitEntry> limits)
    {
        this.entries = limits;
        return this;
    }
    public SalesforceConnection getConnection()
    {
        return connection;
    }
    public OrgLimits setConnection(SalesforceConnection connection)
    {
        this.connection = connection;
        return this;
    }

    /**
     * Appends to whatever list is current. After setEntries, that is the caller's list, which must
     * therefore accept additions.
     */
    public OrgLimits add(OrgLimitEntry limitEntry)
    {
        this.entries.add(limitEntry);
        return this;
    }
    
}
