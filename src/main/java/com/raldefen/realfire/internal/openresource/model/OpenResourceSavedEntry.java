package com.raldefen.realfire.internal.openresource.model;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * Contains attributes of current open resource
 */
public class OpenResourceSavedEntry implements JsonSerializable {
    
    // Enumerates all open resource types
    public enum Type {
        sobject,
        metadata_file;
        
        /**
         * Only sobject answers true; metadata_file answers false.
         */
        public boolean isSobject() {
            return this == sobject;
        }
    }
    
    /**
     * Stays null until setType is called, so getType can return null.
     */
    private Type type;
    private String connectionId;

    /**
     * Current opened file name
     */
    private String fileName;
    
    /**
     * @return Current connection id
     */
    public String getConnectionId() {
        return connectionId;
    }

    /**
     * sets Current connection id
     * @param connectionId
     */
    public OpenResourceSavedEntry setConnectionId(String connectionId) {
        // Setters return this so that calls can be chained.
        this.connectionId = connectionId;
        return this;
    }

    /**
     * @return get current open resource entry Type
     */
    public Type getType() {
        return type;
    }

    /**
     * sets current open resource entry Type
     * @param type
     */
    public OpenResourceSavedEntry setType(Type type) {
        this.type = type;
        return this;
    }

    /**
     * @return current open file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * sets current open file name
     * @param name
     */
    public OpenResourceSavedEntry setFileName(String name) {
        this.fileName = name;
        return this;
    }
    
}
