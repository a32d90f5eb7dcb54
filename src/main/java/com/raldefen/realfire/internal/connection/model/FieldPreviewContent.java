/*
 * Caches preview values per field in a two-level map, from sobject name to field name to the list
 * of values. Both levels are created with Dtils.newMapIgnoreCase.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;
import java.util.Map;

public class FieldPreviewContent implements JsonSerializable
{
    private Map<String,Map<String,List<FieldPreviewValue>>> content = Dtils.newMapIgnoreCase();

    /**
     * Returns null both when the sobject has no entry and when the field does not.
     */
    public List<FieldPreviewValue> getFieldPreview(String sobject, String field)
    {
        Map<String, List<FieldPreviewValue>> sobjectEntry = content.get(sobject);
        
        if (sobjectEntry == null)
            return null;
        
        return sobjectEntry.get(field);
    }

    /**
     * Creates the inner map the first time a field is stored for an sobject. Storing the same
     * field again replaces its values.
     */
    public void setFieldPreview(String sobject, String field, List<FieldPreviewValue> values)
    {
        Map<String, List<FieldPreviewValue>> sobjectEntry = content.get(sobject);
        
        if (sobjectEntry == null)
        {
            sobjectEntry = Dtils.newMapIgnoreCase();
            content.put(sobject, sobjectEntry);
        }
        
        sobjectEntry.put(field, values);
    }
}
