/*
 * Wraps a list of MetadataFilters presets as one object; setFilters replaces the whole list by
 * reference and returns this for chaining.
 */
package com.raldefen.realfire.internal.metadatacomponents.model;

import java.util.ArrayList;
import java.util.List;

public class MetadataFilterContent {

    private List<MetadataFilters> filters = new ArrayList<>();

    public List<MetadataFilters> getFilters() {
        return filters;
    }

    public MetadataFilterContent setFilters(List<MetadataFilters> filters) {
        this.filters = filters;
        return this;
    }

}
