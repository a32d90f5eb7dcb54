/*
 * Mutable summary of one sObject. It extends SobjectBase with the describeGlobal capability flags,
 * further entity attributes, two Tooling API flags and a cached record count. Unknown JSON
 * properties are skipped when it is deserialized, and every setter returns this so values can be
 * chained. getCrud turns four of the flags into a short letter code.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectUrls;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.ZonedDateTime;

/**
 * One entry of the org's sObject list (REST describeGlobal), completed with the EntityDefinition
 * attributes, the tooling flags and the cached record count.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectSummary extends SobjectBase {
	/**
	 * Capability flags of the describeGlobal entry. All start false, so a flag missing from the
	 * input reads as not allowed.
	 */
	private boolean activateable;
	private boolean createable;
	private boolean custom;
	private boolean customSetting;
	private boolean deletable;
	private boolean deprecatedAndHidden;
	private boolean feedEnabled;
	private boolean hasSubtypes;
	/**
	 * The accessors getIsSubtype and setIsSubtype make the bean property isSubtype as well,
	 * matching a property of that name.
	 */
	private boolean isSubtype;
	private String labelPlural;
	private boolean layoutable;
	private boolean mergeable;
	private boolean mruEnabled;
	private boolean queryable;
	private boolean replicateable;
	private boolean retrieveable;
	private boolean searchable;
	private boolean triggerable;
	private boolean undeletable;
	private boolean updateable;
	/**
	 * URLs of the object's REST resources. setUrls stores the given object itself.
	 */
	private SobjectUrls urls;
	/**
	 * Further flags and labels that complete the entry. Like the flags above, they start false or
	 * null until set.
	 */
	private boolean searchLayoutable;
	private boolean compactLayoutable;
	private boolean workflowEnabled;
	private boolean customizable;
	private boolean processEnabled;
	private boolean autoActivityCaptureEnabled;
	/**
	 * The ever- flags are separate from createable, deletable and updateable, and getCrud reads
	 * only the latter.
	 */
	private boolean everCreatable;
	private boolean everDeletable;
	private boolean everUpdatable;
	private String masterLabel;
	/**
	 * Sharing models are kept as plain strings, so any value the org reports is accepted.
	 */
	private String internalSharingModel;
	private String externalSharingModel;
	/**
	 * Two independent Tooling API flags, both false until set.
	 */
	private boolean toolingApiObject;
	private boolean toolingApiOnlyObject;
	private String documentation;
	/**
	 * Starts at -1, below any real count, so a summary that was never counted can be told apart
	 * from one with zero records.
	 */
	private Long recordCount = -1L;
	private ZonedDateTime recordCountRefreshedTime;

	/** The DB operations the object allows, as letters: C(reate), R(ead), U(pdate), D(elete). */
	public String getCrud() {
		// Letters are added in the order C, R, U, D for createable, queryable, updateable and
		// deletable, so R comes from queryable, not retrieveable. Createable, queryable and
		// deletable true with updateable false give "CRD", and all false give an empty string.
		return (isCreateable() ? "C" : "") + (isQueryable() ? "R" : "") + (isUpdateable() ? "U" : "") + (isDeletable() ? "D" : "");
	}

	public boolean isActivateable() {
		return activateable;
	}

	public SobjectSummary setActivateable(boolean activateable) {
		this.activateable = activateable;
		return this;
	}

	public boolean isCreateable() {
		return createable;
	}

	public SobjectSummary setCreateable(boolean createable) {
		this.createable = createable;
		return this;
	}

	public SobjectSummary setCustom(boolean custom) {
		this.custom = custom;
		return this;
	}

	public boolean isCustomSetting() {
		return customSetting;
	}

	public SobjectSummary setCustomSetting(boolean customSetting) {
		this.customSetting = customSetting;
		return this;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public SobjectSummary setDeletable(boolean deletable) {
		this.deletable = deletable;
		return this;
	}

	public boolean isDeprecatedAndHidden() {
		return deprecatedAndHidden;
	}

	public SobjectSummary setDeprecatedAndHidden(boolean deprecatedAndHidden) {
		this.deprecatedAndHidden = deprecatedAndHidden;
		return this;
	}

	public boolean isFeedEnabled() {
		return feedEnabled;
	}

	public SobjectSummary setFeedEnabled(boolean feedEnabled) {
		this.feedEnabled = feedEnabled;
		return this;
	}

	public boolean isHasSubtypes() {
		return hasSubtypes;
	}

	public SobjectSummary setHasSubtypes(boolean hasSubtypes) {
		this.hasSubtypes = hasSubtypes;
		return this;
	}

	public boolean getIsSubtype() {
		return isSubtype;
	}

	public SobjectSummary setIsSubtype(boolean isSubtype) {
		this.isSubtype = isSubtype;
		return this;
	}

	public String getLabelPlural() {
		return labelPlural;
	}

	public SobjectSummary setLabelPlural(String labelPlural) {
		this.labelPlural = labelPlural;
		return this;
	}

	public boolean isLayoutable() {
		return layoutable;
	}

	public SobjectSummary setLayoutable(boolean layoutable) {
		this.layoutable = layoutable;
		return this;
	}

	public boolean isMergeable() {
		return mergeable;
	}

	public SobjectSummary setMergeable(boolean mergeable) {
		this.mergeable = mergeable;
		return this;
	}

	public boolean isMruEnabled() {
		return mruEnabled;
	}

	public SobjectSummary setMruEnabled(boolean mruEnabled) {
		this.mruEnabled = mruEnabled;
		return this;
	}

	public boolean isQueryable() {
		return queryable;
	}

	public SobjectSummary setQueryable(boolean queryable) {
		this.queryable = queryable;
		return this;
	}

	public boolean isReplicateable() {
		return replicateable;
	}

	public SobjectSummary setReplicateable(boolean replicateable) {
		this.replicateable = replicateable;
		return this;
	}

	public boolean isRetrieveable() {
		return retrieveable;
	}

	public SobjectSummary setRetrieveable(boolean retrieveable) {
		this.retrieveable = retrieveable;
		return this;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public SobjectSummary setSearchable(boolean searchable) {
		this.searchable = searchable;
		return this;
	}

	public boolean isTriggerable() {
		return triggerable;
	}

	public SobjectSummary setTriggerable(boolean triggerable) {
		this.triggerable = triggerable;
		return this;
	}

	public boolean isUndeletable() {
		return undeletable;
	}

	public SobjectSummary setUndeletable(boolean undeletable) {
		this.undeletable = undeletable;
		return this;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public SobjectSummary setUpdateable(boolean updateable) {
		this.updateable = updateable;
		return this;
	}

	public SobjectUrls getUrls() {
		return urls;
	}

	public SobjectSummary setUrls(SobjectUrls urls) {
		this.urls = urls;
		return this;
	}

	public boolean isSearchLayoutable() {
		return searchLayoutable;
	}

	public SobjectSummary setSearchLayoutable(boolean searchLayoutable) {
		this.searchLayoutable = searchLayoutable;
		return this;
	}

	public boolean isCompactLayoutable() {
		return compactLayoutable;
	}

	public SobjectSummary setCompactLayoutable(boolean compactLayoutable) {
		this.compactLayoutable = compactLayoutable;
		return this;
	}

	public boolean isWorkflowEnabled() {
		return workflowEnabled;
	}

	public SobjectSummary setWorkflowEnabled(boolean workflowEnabled) {
		this.workflowEnabled = workflowEnabled;
		return this;
	}

	public boolean isCustomizable() {
		return customizable;
	}

	public SobjectSummary setCustomizable(boolean customizable) {
		this.customizable = customizable;
		return this;
	}

	public boolean isProcessEnabled() {
		return processEnabled;
	}

	public SobjectSummary setProcessEnabled(boolean processEnabled) {
		this.processEnabled = processEnabled;
		return this;
	}

	public boolean isAutoActivityCaptureEnabled() {
		return autoActivityCaptureEnabled;
	}

	public SobjectSummary setAutoActivityCaptureEnabled(boolean autoActivityCaptureEnabled) {
		this.autoActivityCaptureEnabled = autoActivityCaptureEnabled;
		return this;
	}

	public boolean isEverCreatable() {
		return everCreatable;
	}

	public SobjectSummary setEverCreatable(boolean everCreatable) {
		this.everCreatable = everCreatable;
		return this;
	}

	public boolean isEverDeletable() {
		return everDeletable;
	}

	public SobjectSummary setEverDeletable(boolean everDeletable) {
		this.everDeletable = everDeletable;
		return this;
	}

	public boolean isEverUpdatable() {
		return everUpdatable;
	}

	public SobjectSummary setEverUpdatable(boolean everUpdatable) {
		this.everUpdatable = everUpdatable;
		return this;
	}

	public String getMasterLabel() {
		return masterLabel;
	}

	public SobjectSummary setMasterLabel(String masterLabel) {
		this.masterLabel = masterLabel;
		return this;
	}

	public String getInternalSharingModel() {
		return internalSharingModel;
	}

	public SobjectSummary setInternalSharingModel(String internalSharingModel) {
		this.internalSharingModel = internalSharingModel;
		return this;
	}

	public String getExternalSharingModel() {
		return externalSharingModel;
	}

	public SobjectSummary setExternalSharingModel(String externalSharingModel) {
		this.externalSharingModel = externalSharingModel;
		return this;
	}

	public boolean isToolingApiObject() {
		return toolingApiObject;
	}

	public SobjectSummary setToolingApiObject(boolean toolingApiObject) {
		this.toolingApiObject = toolingApiObject;
		return this;
	}

	public boolean isToolingApiOnlyObject() {
		return toolingApiOnlyObject;
	}

	public SobjectSummary setToolingApiOnlyObject(boolean toolingApiOnlyObject) {
		this.toolingApiOnlyObject = toolingApiOnlyObject;
		return this;
	}

	public String getDocumentation() {
		return documentation;
	}

	public SobjectSummary setDocumentation(String documentation) {
		this.documentation = documentation;
		return this;
	}

	/**
	 * Returns the boxed value, which is -1 until set and null if a caller set null.
	 */
	public Long getRecordCount() {
		return recordCount;
	}

	/**
	 * Accepts null. The refresh time is a separate field that this setter does not touch, so
	 * callers set both.
	 */
	public SobjectSummary setRecordCount(Long recordCount) {
		this.recordCount = recordCount;
		return this;
	}

	public ZonedDateTime getRecordCountRefreshedTime() {
		return recordCountRefreshedTime;
	}

	/**
	 * Kept with its zone and null until set, so a count stored without a time has no refresh
	 * moment.
	 */
	public SobjectSummary setRecordCountRefreshedTime(ZonedDateTime recordCountRefreshedTime) {
		this.recordCountRefreshedTime = recordCountRefreshedTime;
		return this;
	}
}
