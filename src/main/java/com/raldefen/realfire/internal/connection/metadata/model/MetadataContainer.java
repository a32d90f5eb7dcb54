/*
 * A tree node for a folder or a file in a metadata listing. Each node holds child containers and
 * its own list of MetadataResource components, and carries the connection it belongs to. Identity,
 * hashing and ordering all use fullFileName alone, so nodes sort and deduplicate by full path. Two
 * nodes with the same full name are therefore equal even when their children differ. Linking runs
 * one way by default: add appends a child but does not set that child's parent, so setParent must
 * be called separately when upward navigation is needed.
 */
package com.raldefen.realfire.internal.connection.metadata.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;

public class MetadataContainer implements ConnectionProvider, Comparable<MetadataContainer>
{
    private boolean rootFolder;
    private boolean folder;
    private String fileName;
    private String fullFileName;
    /**
     * Both lists start empty and mutable. Their setters replace the list itself rather than
     * copying it.
     */
    private List<MetadataContainer> children = new ArrayList<>();
    private MetadataContainer parent;
    private List<MetadataResource> components = new ArrayList<>();
    /**
     * Holds the last value computed by calculateCumulativeCount. It is not kept up to date as
     * children are added.
     */
    private int cumulativeChildrenCount = 0;
    private SalesforceConnection conn;
    
    public boolean isRootFolder()
    {
        return rootFolder;
    }
    public MetadataContainer setRootFolder(boolean rootFolder)
    {
        this.rootFolder = rootFolder;
        return this;
    }
    public boolean isFolder()
    {
        return folder;
    }
    public MetadataContainer setFolder(boolean folder)
    {
        this.folder = folder;
        return this;
    }
    public String getFileName()
    {
        return fileName;
    }
    public MetadataContainer setFileName(String fileName)
    {
        this.fileName = fileName;
        return this;
    }
    public List<MetadataContainer> getChildren()
    {
        return children;
    }
    public MetadataContainer setChildren(List<MetadataContainer> children)
    {
        this.children = children;
        return this;
    }
    public MetadataContainer getParent()
    {
        return parent;
    }
    public MetadataContainer setParent(MetadataContainer parent)
    {
        this.parent = parent;
        return this;
    }
    public List<MetadataResource> getComponents()
    {
        return components;
    }
    public MetadataContainer setComponents(List<MetadataResource> components)
    {
        this.components = components;
        return this;
    }
    public String getFullFileName()
    {
        return fullFileName;
    }
    public MetadataContainer setFullFileName(String fullFileName)
    {
        this.fullFileName = fullFileName;
        return this;
    }

    /**
     * Appends only. The child's parent field is left unchanged.
     */
    public MetadataContainer add(MetadataContainer cont)
    {
        children.add(cont);
        return this;
    }
    
    public MetadataContainer add(MetadataResource comp)
    {
        components.add(comp);
        return this;
    }
    
    /**
     * Uses the same key as equals, so sorting agrees with equality for non-null names.
     */
    @Override
    public int compareTo(MetadataContainer o)
    {
        return TypeUtils.compare(getFullFileName(), o.getFullFileName());
    }
    
    public int getCumulativeChildrenCount()
    {
        return cumulativeChildrenCount;
    }
    public MetadataContainer setCumulativeChildrenCount(int count)
    {
        this.cumulativeChildrenCount = count;
        return this;
    }
    
    /**
     * Counts every descendant container at any depth, not components, and stores each subtree's
     * total on its own node on the way back up. Example: a root with children A and B, where A has
     * three leaf children, gives leaves 0, A 3, B 0, and root 2 + 3 + 0 = 5.
     */
    public int calculateCumulativeCount()
    {
        this.cumulativeChildrenCount = children.size();
        for(MetadataContainer child: children)
            this.cumulativeChildrenCount += child.calculateCumulativeCount();
        
        return this.cumulativeChildrenCount;
    }
    
    public SalesforceConnection getConn()
    {
        return conn;
    }
    public MetadataContainer setConn(SalesforceConnection conn)
    {
        this.conn = conn;
        return this;
    }

    /**
     * Returns the same connection as getConn, exposed through the ConnectionProvider interface.
     */
    @Override
    public SalesforceConnection getConnection()
    {
        return this.conn;
    }

    /**
     * Only fullFileName feeds the hash, which matches equals. A null name hashes to 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fullFileName == null) ? 0 : fullFileName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MetadataContainer other = (MetadataContainer) obj;
        // Two nodes that both have a null full name count as equal.
        if (fullFileName == null)
        {
            if (other.fullFileName != null)
                return false;
        }
        else if (!fullFileName.equals(other.fullFileName))
            return false;
        return true;
    }
}
