/*
 * Holds which action metadata types the actions toggler should cover, plus an include-all flag, in
 * a mutable bean whose setters return this so calls can be chained. The has methods answer
 * membership questions against the current list, and the filters dialog rewrites that list from
 * the user's checked types.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.List;
import java.util.stream.Collectors;

public class ActionFilters implements JsonSerializable {
    // default
    public static final List<MetadataType> DEFAULT_TYPES = Dtils.listOf(MetadataType.ApexTrigger,
            MetadataType.ValidationRule, MetadataType.WorkflowRule, MetadataType.FlowDefinition).stream().sorted().collect(Collectors.toList());
    private List<MetadataType> types = Dtils.listOf(DEFAULT_TYPES);
    private boolean includeAll;

    public List<MetadataType> getTypes() {
        return types;
    }

    /**
     * Replaces the list reference, so every later has check looks at exactly this list.
     */
    public ActionFilters setTypes(List<MetadataType> types) {
        this.types = types;
        return this;
    }

    public boolean hasApexTrigger() {
        return types.contains(MetadataType.ApexTrigger);
    }

    public boolean hasWorkflowRule() {
        return types.contains(MetadataType.WorkflowRule);
    }

    public boolean hasValidationRule() {
        return types.contains(MetadataType.ValidationRule);
    }

    public boolean hasFlowDefinition() {
        return types.contains(MetadataType.FlowDefinition);
    }

    public boolean isIncludeAll() {
        return includeAll;
    }

    public ActionFilters setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
        return this;
    }
}
