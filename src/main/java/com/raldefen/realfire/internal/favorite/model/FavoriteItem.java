/*
 * Models one favorite entry that belongs to a connection, with a type, a name, an optional label,
 * a generated id and a creation time. Setters return this so calls can be chained. Equality and
 * hashing look only at connectionId, name and type, so two entries that differ only in id, label
 * or creation time count as the same favorite.
 */
package com.raldefen.realfire.internal.favorite.model;

import static com.raldefen.realfire.internal.ui.UiUtils.randomUuid;

import java.time.ZonedDateTime;

public class FavoriteItem {
    /**
     * Each new instance gets a fresh value from randomUuid. Loaded data can replace it through
     * setId.
     */
    private String id = randomUuid();
    private FavoriteType type;
    private String connectionId;
    private String name;
    private String label;
    /**
     * Defaults to the moment the object is built, including when the no-argument constructor is
     * used before the fields are set.
     */
    private ZonedDateTime createdDatetime = ZonedDateTime.now();
    
    public FavoriteItem() {
    }
    
    public FavoriteItem(String connectionId, FavoriteType type, String name) {
        this.connectionId = connectionId;
        this.type = type;
        this.name = name;
    }

    public String getId() {
        return id;
    }
    public FavoriteItem setId(String id) {
        this.id = id;
        return this;
    }
    public String getName() {
        return name;
    }
    public FavoriteItem setName(String name) {
        this.name = name;
        return this;
    }
    public ZonedDateTime getCreatedDatetime() {
        return createdDatetime;
    }
    public FavoriteItem setCreatedDatetime(ZonedDateTime createdDatetime) {
        this.createdDatetime = createdDatetime;
        return this;
    }
    public FavoriteType getType() {
        return type;
    }
    public FavoriteItem setType(FavoriteType type) {
        this.type = type;
        return this;
    }
    public String getConnectionId() {
        return connectionId;
    }
    public FavoriteItem setConnectionId(String connectionId) {
        this.connectionId = connectionId;
        return this;
    }

    /**
     * Uses the same three fields as equals, with a multiplier of 31 and 0 for a null field, so
     * equal items always hash alike. Changing connectionId, name or type while the item sits in a
     * hash set or map key will strand it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an instance of a subclass is never equal to a plain FavoriteItem.
        if (getClass() != obj.getClass())
            return false;
        FavoriteItem other = (FavoriteItem) obj;
        if (connectionId == null) {
            if (other.connectionId != null)
                return false;
        } else if (!connectionId.equals(other.connectionId))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        // Type is compared by reference rather than with equals.
        if (type != other.type)
            return false;
        return true;
    }

    
    public String getLabel() {
        return label;
    }

    public FavoriteItem setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out id, type and label, so two items with the same connection and name print
        // alike even when their types differ.
        return "FavoriteItem [connectionId=" + connectionId + ", name=" + name + "]";
    }
}
