/*
 * Decides which metadata components a list shows. Each preset holds a flag for org-local
 * components, a flag for namespaced components, an allow-list of namespaces and the metadata types
 * to include. Callers test a component with isMatchesFilters, passing the org's own namespace, and
 * test a type with isIncluded. The setters are fluent. setNamespaces also drops the lowercase
 * namespace cache that matching reads through getNamespacesLowerCase.
 */
package com.raldefen.realfire.internal.metadatacomponents.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MetadataFilters implements JsonSerializable {

    private String internalId = UiUtils.randomUuid();

    private String name;

    private ZonedDateTime createdAt = ZonedDateTime.now();

    /**
     * Org-local components are shown by default, and namespaced ones stay hidden until
     * showNamespaced is set.
     */
    private boolean showOrgLocal = true;

    private boolean showNamespaced;

    /**
     * An empty list puts no limit on namespaces: with showNamespaced on, every namespaced
     * component passes.
     */
    private List<String> namespaces = new ArrayList<>();

    private boolean showMetaXmls;

    /**
     * Types selected for a new preset; isIncluded returns false for every type outside this list.
     */
    private List<MetadataType> metadataTypes = Dtils.listOf(
            MetadataType.ApexClass,
            MetadataType.ApexTrigger,
            MetadataType.ApexPage,
            MetadataType.ApexComponent,
            MetadataType.Layout,
            MetadataType.Flow,
            MetadataType.Workflow,

            MetadataType.CustomObject
    );


    public boolean isShowOrgLocal() {
        return showOrgLocal;
    }

    public MetadataFilters setShowOrgLocal(boolean showOrgLocal) {
        this.showOrgLocal = showOrgLocal;
        return this;
    }

    public List<String> getNamespaces() {
        return namespaces;
    }

    public MetadataFilters setNamespaces(List<String> packages) {
        this.namespaces = packages;
        // Drop the lowercase cache so the next getNamespacesLowerCase call rebuilds it. The cache
        // is cleared only here, so it follows the list given to the latest setNamespaces call.
        this.namespacesLowerCase = null;
        return this;
    }

    public boolean isShowMetaXmls() {
        return showMetaXmls;
    }

    public MetadataFilters setShowMetaXmls(boolean showMetaXml) {
        this.showMetaXmls = showMetaXml;
        return this;
    }

    public boolean isShowNamespaced() {
        return showNamespaced;
    }

    public MetadataFilters setShowNamespaced(boolean showNamespaces) {
        this.showNamespaced = showNamespaces;
        return this;
    }

    public List<MetadataType> getMetadataTypes() {
        return metadataTypes;
    }

    public MetadataFilters setMetadataTypes(List<MetadataType> metadataTypes) {
        this.metadataTypes = metadataTypes;
        return this;
    }

    /**
     * Derived from namespaces and marked transient; null means the copy has not been built yet.
     */
    private transient List<String> namespacesLowerCase;
    public List<String> getNamespacesLowerCase() {
        if ( this.namespacesLowerCase == null )
            this.namespacesLowerCase = Dtils.mapValues(namespaces, val -> val.toLowerCase());
        return this.namespacesLowerCase;
    }


    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public MetadataFilters setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }



    public String getName() {
        return name;
    }

    public MetadataFilters setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Example: with orgLocalNamespace "ns1", a component in "NS1" or with no namespace is
     * org-local and passes only if showOrgLocal is set. A component in "ns2" passes only when
     * showNamespaced is on and namespaces is either empty or holds "ns2" in any letter case.
     */
    public boolean isMatchesFilters(String orgLocalNamespace, MetadataResource comp)
    {
        String lowerNamespace = StringUtils.lowerCase(comp.getNamespace());
        // no namespace or the org's own namespace counts as org-local
        boolean orgLocal = Dtils.isBlank(lowerNamespace) || Dtils.equalsIgnoreCase(lowerNamespace, orgLocalNamespace);

        if ( orgLocal) {
            return this.isShowOrgLocal();
        }
        else {

            if ( this.isShowNamespaced()) {
                // Both sides are lower case, so this allow-list check ignores case; it is exact
                // string equality, not a wildcard match.
                if (getNamespacesLowerCase().isEmpty() || getNamespacesLowerCase().contains(lowerNamespace))
                    return true;
            }

            return false;
        }
    }

    public boolean isIncluded(MetadataType type) {
        return getMetadataTypes().contains(type);
    }
}
