/*
 * Explorer filter for sObjects: a set of allowed object types plus include and exclude substrings,
 * which isMatches tests against each summary's getLowerDisplayLabel text. The contains test is
 * case-sensitive, so entries match only as written. cleanup drops blank entries and lower-cases
 * the others.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExplorerObjectFilters {
    /**
     * Defaults to seven object types; isMatches rejects any type not in this list.
     */
    private List<ObjectType> objectTypes = Dtils.listOf(ObjectType.custom_data, ObjectType.standard_data,
        ObjectType.custom_metadata, ObjectType.custom_settings, ObjectType.metadata, ObjectType.custom_big_object,
        ObjectType.custom_person_object);

    private List<String> includeObjects = new ArrayList<String>();
    private List<String> excludeObjects = new ArrayList<String>();

    public List<ObjectType> getObjectTypes() {
        return objectTypes;
    }

    public ExplorerObjectFilters setObjectTypes(List<ObjectType> objectTypes) {
        this.objectTypes = objectTypes;
        return this;
    }

    public List<String> getIncludeObjects() {
        return includeObjects;
    }

    public ExplorerObjectFilters setIncludeObjects(List<String> includeObjects) {
        this.includeObjects = includeObjects;
        return this;
    }

    public boolean isMatches(SobjectSummary summ) {
        if (!objectTypes.contains(summ.getObjectType())) {
            return false;
        }

        // With a non-empty include list, the label must contain at least one entry; with an empty
        // list, every label passes this step. Example: include ["acc"] keeps "account" and rejects
        // "contact".
        if (!includeObjects.isEmpty()
            && !includeObjects.stream().filter(f -> summ.getLowerDisplayLabel().contains(f)).findFirst().isPresent()) {
            return false;
        }

        // Any exclude entry found in the label rejects it, even when an include entry also
        // matched.
        if (!excludeObjects.isEmpty()
            && excludeObjects.stream().filter(f -> summ.getLowerDisplayLabel().contains(f)).findFirst().isPresent()) {
            return false;
        }

        return true;
    }

    public List<String> getExcludeObjects() {
        return excludeObjects;
    }

    public ExplorerObjectFilters setExcludeObjects(List<String> excludeObjects) {
        this.excludeObjects = excludeObjects;
        return this;
    }

    /**
     * Both fields are replaced with new lists, so lists given to the setters are left as they
     * were.
     */
    public void cleanup() {
        includeObjects = includeObjects.stream().filter(f -> Dtils.isNotBlank(f)).map(String::toLowerCase)
            .collect(Collectors.toList());
        excludeObjects = excludeObjects.stream().filter(f -> Dtils.isNotBlank(f)).map(String::toLowerCase)
            .collect(Collectors.toList());
    }
}
