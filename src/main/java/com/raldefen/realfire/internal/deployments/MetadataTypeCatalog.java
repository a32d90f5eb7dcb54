/*
 * Builds display labels for metadata types: three placeholder entries, a fixed shortlist of common
 * types, and every visible type sorted by effective label, with child types indented under their
 * parents. It also fills a lookup from label to types and a list of "*" wildcard resources.
 * buildLists fills all of these together the first time a getter finds its own list null, and
 * later calls reuse them. isHidden decides which parent types are visited, and addLabel drops any
 * type in excludedTypes from both the labels and the lookup.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MetadataTypeCatalog {

	/**
	 * Types listed here get no label and no lookup entry even when isHidden would show them.
	 * Wildcard resources are added before addLabel checks this list, so an excluded type that
	 * supports wildcards still appears in resources.
	 */
	private List<MetadataType> excludedTypes = Dtils.listOf(MetadataType.ActionOverride,
			MetadataType.SharingRecalculation, MetadataType.SearchLayouts, MetadataType.FlowDefinition,
			MetadataType.GlobalPicklist, MetadataType.GlobalPicklistValue, MetadataType.Picklist,
			MetadataType.AssistantRecommendationType, MetadataType.Folder, MetadataType.FolderShare,
			MetadataType.Metadata, MetadataType.MetadataWithContent, MetadataType.Package, MetadataType.ArticleType,
			MetadataType.SharingRules, MetadataType.SharingBaseRule);

	private Map<MetadataType, Boolean> typeCache = new HashMap<>();
	private List<String> basicLabels;
	private List<String> typeLabels;
	private List<String> apexLabels;
	private List<String> allLabels;
	private List<String> multiSelectLabels;
	private List<String> pickerLabels;
	private Map<String, List<MetadataType>> labelToTypes;
	private List<MetadataResource> resources;

	public List<MetadataResource> getResources() {
		if (resources == null) {
			buildLists();
		}
		return resources;
	}

	/**
	 * Trims the argument, so an indented child label and its unindented text find the same entry;
	 * unknown labels and the "----" separators return null.
	 */
	public List<MetadataType> getTypesForLabel(String displayLabel) {
		if (labelToTypes == null) {
			buildLists();
		}
		return labelToTypes.get(displayLabel.trim());
	}

	public List<String> getTypeLabels() {
		if (typeLabels == null) {
			buildLists();
		}
		return typeLabels;
	}

	/**
	 * Rebuilds every list from scratch. Order: placeholders with no type, the shortlist, then all
	 * types sorted by effective label. Each visible parent with entries of its own is followed by
	 * its children indented four spaces, while a parent reported as empty contributes only its
	 * unindented children.
	 */
	private void buildLists() {
		basicLabels = new ArrayList<>();
		apexLabels = new ArrayList<>();
		typeLabels = new ArrayList<>();
		allLabels = new ArrayList<>();
		multiSelectLabels = new ArrayList<>();
		labelToTypes = new HashMap<>();
		resources = new ArrayList<>();

		addLabel(basicLabels, "Selected", null);
		addLabel(basicLabels, "Wildcards", null);
		addLabel(basicLabels, "Select Multiple", null);

		// add common types
		addLabel(apexLabels, MetadataType.ApexClass.getInfo().getLabel(), MetadataType.ApexClass);
		addLabel(apexLabels, MetadataType.AuraDefinitionBundle.getInfo().getLabel(),
				MetadataType.AuraDefinitionBundle);
		addLabel(apexLabels, MetadataType.ApexTrigger.getInfo().getLabel(), MetadataType.ApexTrigger);
		addLabel(apexLabels, MetadataType.CustomField.getInfo().getLabel(), MetadataType.CustomField);
		addLabel(apexLabels, MetadataType.CustomLabel.getInfo().getLabel(), MetadataType.CustomLabel);
		addLabel(apexLabels, MetadataType.CustomObject.getInfo().getLabel(), MetadataType.CustomObject);
		addLabel(apexLabels, MetadataType.ListView.getInfo().getLabel(), MetadataType.ListView);
		addLabel(apexLabels, MetadataType.Layout.getInfo().getLabel(), MetadataType.Layout);
		addLabel(apexLabels, MetadataType.PermissionSet.getInfo().getLabel(), MetadataType.PermissionSet);
		addLabel(apexLabels, MetadataType.Profile.getInfo().getLabel(), MetadataType.Profile);
		addLabel(apexLabels, MetadataType.ApexComponent.getInfo().getLabel(), MetadataType.ApexComponent);
		addLabel(apexLabels, MetadataType.ApexPage.getInfo().getLabel(), MetadataType.ApexPage);

		List<MetadataType> parentTypes = Arrays.asList(MetadataType.values()).stream()
				.sorted(TypeUtils.compare((item) -> item.getInfo().getEffectiveLabel())).collect(Collectors.toList());

		for (MetadataType parentType : parentTypes) {
			if (isHidden(parentType))
				continue;

			if (!parentType.isEmptyParentType()) {
				if (parentType.isSupportsWildcards()) {
					resources.add(new MetadataResource(parentType, "*"));
				}
				// Flow gets a fixed display label in place of its effective label.
				if (parentType == MetadataType.Flow) {
					addLabel(typeLabels, "Flow (Process Builder)", parentType);
				} else {
					addLabel(typeLabels, parentType.getInfo().getEffectiveLabel(), parentType);
				}
				addChildLabels(parentTypes, parentType, "    ");
			} else {
				addChildLabels(parentTypes, parentType, "");
			}
		}

		// Resources are collected in label order but returned sorted by enum constant name.
		resources.sort(TypeUtils.compare((item) -> item.getType().name()));

		// create all types labels
		allLabels.addAll(basicLabels);
		allLabels.add("----");
		allLabels.addAll(apexLabels);
		allLabels.add("----");
		allLabels.addAll(typeLabels);
		// The picker variant is a copy of the full list without "Wildcards"; List.remove(Object)
		// drops its first occurrence.
		pickerLabels = Dtils.listOf(allLabels);
		pickerLabels.remove("Wildcards");

		// The multi-select list opens with separators around "Select Multiple" and leaves out
		// "Selected" and "Wildcards".
		multiSelectLabels.add("----");
		multiSelectLabels.add("Select Multiple");
		multiSelectLabels.add("----");
		multiSelectLabels.addAll(apexLabels);
		multiSelectLabels.add("----");
		multiSelectLabels.addAll(typeLabels);
	}

	/**
	 * Child types are skipped as top-level entries because addChildLabels lists them under their
	 * parents; Settings itself stays while every other settings-based type is hidden.
	 */
	private boolean isHidden(MetadataType type) {
		return type.isChild() || type.isDeprecated() || type == MetadataType.ActionOverride
				|| type == MetadataType.SearchLayouts || type == MetadataType.SharingRecalculation
				|| (type != MetadataType.Settings && type.isSettingsBased());
	}

	/**
	 * Adds each non-deprecated child of parentType that appears in types, with prefix in front of
	 * its label, plus a "*" resource when the child supports wildcards.
	 */
	private void addChildLabels(List<MetadataType> types, MetadataType parentType, String prefix) {
		for (MetadataType childType : parentType.getChildren()) {
			if (childType.isDeprecated())
				continue;
			if (!types.contains(childType))
				continue;
			if (parentType == MetadataType.ActionOverride || parentType == MetadataType.SearchLayouts
					|| parentType == MetadataType.SharingRecalculation) {
			} else {
				addLabel(typeLabels, prefix + childType.getInfo().getEffectiveLabel(), childType);
				if (childType.isSupportsWildcards()) {
					resources.add(new MetadataResource(childType, "*"));
				}
			}
		}
	}

	/**
	 * Placeholders pass a null type, which excludedTypes does not contain, so they are listed and
	 * mapped too. Lookup keys are trimmed labels, and a later label with the same trimmed text
	 * replaces the earlier mapping.
	 */
	private void addLabel(List<String> labels, String label, MetadataType type) {
		if (excludedTypes.contains(type))
			return;
		labels.add(label);
		labelToTypes.put(label.trim(), Dtils.listOf(type));

	}

	public List<String> getApexLabels() {
		if (apexLabels == null) {
			buildLists();
		}
		return apexLabels;
	}
}
