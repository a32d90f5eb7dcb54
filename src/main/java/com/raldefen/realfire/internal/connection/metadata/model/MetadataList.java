/*
 * Holds the components of one metadata type, optionally inside a folder, with two timestamps.
 * getComponent looks entries up by full name through a map that is built lazily and kept in step
 * by the mutators.
 */
package com.raldefen.realfire.internal.connection.metadata.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetadataList
{
    /**
     * Both timestamps default to the moment of construction until a setter overwrites them.
     */
    private ZonedDateTime retrievedAt = ZonedDateTime.now();
    private ZonedDateTime savedAt = ZonedDateTime.now();
    private MetadataType type;
    private String folder;
    private List<MetadataResource> components = new ArrayList<>();
    /**
     * Lookup cache built lazily from components and kept out of serialization. setComponents, add
     * and addOrUpdate reset it.
     */
    private transient Map<String,MetadataResource> componentsMap;
    
    public MetadataList() {
    }
    /**
     * Uses the caller's list directly, so later add calls append to that same list.
     */
    public MetadataList(MetadataType type, String folder, List<MetadataResource> results)
    {
        this.type=type;
        this.folder =folder;
        this.components = results; 
    }
    
    public ZonedDateTime getRetrievedAt()
    {
        return retrievedAt;
    }
    public MetadataList setRetrievedAt(ZonedDateTime refreshedAt)
    {
        this.retrievedAt = refreshedAt;
        return this;
    }
    public List<MetadataResource> getComponents()
    {
        return components;
    }
    public MetadataList setComponents(List<MetadataResource> components)
    {
        this.components = components;
        this.componentsMap = null;
        return this;
    }
    public void add(MetadataResource comp)
    {
        components.add(comp);
        this.componentsMap = null;
    }
    public MetadataType getType()
    {
        return type;
    }

    public MetadataList setType(MetadataType componentType)
    {
        this.type = componentType;
        return this;
    }
    public String getFolder()
    {
        return folder;
    }
    public MetadataList setFolder(String folder)
    {
        this.folder = folder;
        return this;
    }
    /**
     * Removes any element equal to comp, then appends comp, so an updated entry moves to the end
     * of the list.
     */
    public MetadataList addOrUpdate(MetadataResource comp)
    {
        components.remove(comp);
        add(comp);
        
        return this;
    }
    public ZonedDateTime getSavedAt()
    {
        return savedAt;
    }
    public MetadataList setSavedAt(ZonedDateTime savedAt)
    {
        this.savedAt = savedAt;
        return this;
    }
    
    /**
     * Returns null when no component has that full name.
     */
    public MetadataResource getComponent(String fullName)
    {
        return getComponentsMap().get(fullName);
    }
    
    /**
     * If several components share a full name, put lets the last one in list order win. Edits made
     * directly to the list from getComponents after the map is built are not seen here.
     */
    private Map<String, MetadataResource> getComponentsMap()
    {
        if(componentsMap == null)
        {
            componentsMap = Dtils.newMapIgnoreCase();
            for(MetadataResource comp: components)
                componentsMap.put(comp.getFullName(), comp);
        }
        
        return componentsMap;
    }
    
    
}
