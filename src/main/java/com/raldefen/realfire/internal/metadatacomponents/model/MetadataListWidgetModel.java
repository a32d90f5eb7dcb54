/*
 * Backs a searchable list of metadata resources. The full list is set or cleared, and
 * getFilteredResources lazily derives the visible, sorted list from it and the search text. Each
 * setter that changes those inputs resets the cached filtered list to null, so the next read
 * recomputes it.
 */
package com.raldefen.realfire.internal.metadatacomponents.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MetadataListWidgetModel {

    private List<MetadataResource> resources = new ArrayList<>();

    private List<MetadataResource> filteredResources;

    private String searchText;

    public List<MetadataResource> getResources() {
        return resources;
    }

    public MetadataListWidgetModel setResources(List<MetadataResource> resources) {
        this.resources = resources;
        filteredResources = null;
        return this;
    }

    public String getSearchText() {
        return searchText;
    }

    public MetadataListWidgetModel setSearchText(String searchText) {
        // Non-blank text is stored in lower case before it is handed to WildCardCompare; blank
        // text is kept as given and means no filtering.
        this.searchText = Dtils.isBlank(searchText) ? searchText : searchText.toLowerCase();
        this.filteredResources = null;
        return this;
    }

    public void clearResources() {
        resources.clear();
        filteredResources = null;
    }

    public List<MetadataResource> getResourcesTree() {
        return null;
    }

    public List<MetadataResource> getFilteredResources() {
        if (filteredResources == null) {
            if (Dtils.isBlank(this.searchText))
                filteredResources = resources;
            else {
                WildCardCompare compare = new WildCardCompare(this.searchText);
                filteredResources = resources.stream()
                        .filter(res -> compare.matches(res.getSearchKey()))
                        .collect(Collectors.toList());
            }
            // The list is sorted by each resource's sort key on every rebuild, whichever branch
            // produced it.
            filteredResources.sort(TypeUtils.compare(val -> val.getSortKey()));
        }
        return filteredResources;
    }
}
