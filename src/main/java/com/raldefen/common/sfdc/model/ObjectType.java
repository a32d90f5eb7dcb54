/*
 * Classifies sObjects into a fixed set of kinds. Each constant carries a display label, an
 * optional API-name suffix and three capability flags, all read through plain getters. Only five
 * kinds have a suffix and the rest carry null, so most kinds cannot be told from the name ending
 * alone.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.UILabelProvider;

/**
 * Kind of an sObject, derived from its API name. The suffix (where one applies) is the ending of
 * the API name that marks the type, e.g. "__mdt" for custom metadata types.
 */
public enum ObjectType implements UILabelProvider {
	/**
	 * The arguments are, in order: label, suffix, custom, lookupable, metadataEnrichable. Changing
	 * a flag here changes every caller that branches on that getter.
	 */
	standard_data("Standard Object", null, false, true, true),
	custom_data("Custom Object", Suffix.__c, true, true, true),
	/**
	 * Marked custom, but has no suffix.
	 */
	custom_settings("Custom Setting", null, true, false, true),
	custom_metadata("Custom Metadata Type", Suffix.__mdt, true, false, true),
	custom_big_object("Big Object", Suffix.__b, true, false, true),
	/**
	 * The only custom kind that is not metadata-enrichable.
	 */
	custom_person_object("Custom Person Object", Suffix.__p, true, true, false),
	metadata("Setup / Metadata Object", null, false, false, false),
	sharing("Sharing Object", null, false, false, false),
	history("History Object", null, false, false, false),
	feed("Feed Object", null, false, false, false),
	tag("Tag Object", null, false, false, false),
	change_event("Change Event", null, false, false, false),
	localization("Localization Object", null, false, false, false),
	stats("Stats Object", null, false, false, false),
	knowledge_article("Knowledge Article", null, false, false, false),
	data_category("Data Category Selection", Suffix.DataCategorySelection, false, false, false);

	/** API name endings that identify a type. Matched against the lowercased name. */
	public enum Suffix {
		/**
		 * The constant names keep their leading underscores so that name() yields the ending
		 * itself, e.g. __mdt.
		 */
		__c, __mdt, __b, __p, DataCategorySelection
	}

	private final String label;
	private final Suffix suffix;
	private final boolean custom;
	private final boolean lookupable;
	private final boolean metadataEnrichable;

	private ObjectType(String label, Suffix suffix, boolean custom, boolean lookupable, boolean metadataEnrichable) {
		this.label = label;
		this.suffix = suffix;
		this.custom = custom;
		this.lookupable = lookupable;
		this.metadataEnrichable = metadataEnrichable;
	}

	public Suffix getSuffix() {
		return suffix;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Same text as getLabel, exposed through UILabelProvider.
	 */
	@Override
	public String getUILabel() {
		return label;
	}

	/** Types defined in the org's setup (custom objects, settings, metadata types, big objects). */
	public boolean isCustom() {
		return custom;
	}

	/** Whether records of this type can be the target of a lookup/master-detail field. */
	public boolean isLookupable() {
		return lookupable;
	}

	/** Whether the object's details can be enriched from its CustomObject metadata. */
	public boolean isMetadataEnrichable() {
		return metadataEnrichable;
	}

	public boolean isHistory() {
		return this == history;
	}
}
