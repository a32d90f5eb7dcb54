/*
 * Classifies an object by its name into an ObjectType and answers every type question from that
 * one cached value. getObjectType runs initObjectType once and keeps the result. initObjectType
 * tries lowercase name suffixes in a fixed order, then reference data, then each ObjectType's own
 * suffix, and falls back to standard data. Subclasses decide through isCustomSetting whether a
 * "__c" object is a custom setting. The display labels and the image id are also computed on first
 * use and cached in transient fields. Equality and hashing use only the connection id and the
 * name.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.realfire.internal.connection.model.sobject.Component;
import com.raldefen.realfire.internal.ui.ImageProvider;

public abstract class SobjectBase extends Component implements UILabelProvider {
	//tells whether a custom (__c) object is a custom setting
	public abstract boolean isCustomSetting();

	protected String label;
	/**
	 * Lowercase copy of the UI label, filled on first call to getLowerDisplayLabel.
	 */
	private transient String ldisplayLabel;
	private transient String displayLabel;
	private String keyPrefix;
	private transient String imageId;
	private boolean initializedViaToolingApi;
	/**
	 * Cached result of initObjectType; transient, so it is not kept when the object is serialized
	 * and getObjectType recomputes it.
	 */
	protected transient ObjectType objectType;

	/**
	 * Computes the type on first use, so the name and the isCustomSetting answer must be final
	 * before any is* check runs.
	 */
	public ObjectType getObjectType() {
		if (objectType == null)
			objectType = initObjectType();
		return objectType;
	}

	public boolean isCustomDefinedObject() {
		return getObjectType().isCustom();
	}

	public boolean isMetadataObject() {
		if (getObjectType() == ObjectType.metadata)
			return true;
		return false;
	}

	public boolean isSharingObject() {
		if (getObjectType() == ObjectType.sharing)
			return true;
		return false;
	}

	public boolean isKnowledgeArticleObject() {
		if (getObjectType() == ObjectType.knowledge_article)
			return true;
		return false;
	}

	/**
	 * Any double underscore counts, so "Invoice__c" is true as well as a prefixed name.
	 */
	public boolean isNamespacedObject() {
		return getName().contains("__");
	}

	public boolean isHistoryObject() {
		if (getObjectType() == ObjectType.history)
			return true;
		return false;
	}

	public boolean isTagObject() {
		if (getObjectType() == ObjectType.tag)
			return true;
		return false;
	}

	public boolean isCustomSettingsObject() {
		if (getObjectType() == ObjectType.custom_settings)
			return true;
		return false;
	}

	public boolean isCustomMetadataObject() {
		if (getObjectType() == ObjectType.custom_metadata)
			return true;
		return false;
	}

	public boolean isCustomDataObject() {
		if (getObjectType() == ObjectType.custom_data)
			return true;
		return false;
	}

	/**
	 * Only the three custom types in the enum count here; change events, feeds and the like are
	 * false.
	 */
	public boolean isCustom() {
		if (isCustomDataObject() || isCustomMetadataObject() || isCustomSettingsObject())
			return true;
		return false;
	}

	public boolean isStandardDataObject() {
		if (getObjectType() == ObjectType.standard_data)
			return true;
		return false;
	}

	public boolean isDataObject() {
		if (isStandardDataObject() || isCustomDataObject())
			return true;
		return false;
	}

	/**
	 * Order decides ties between suffixes: "Note__c" stops at "__c" and never reaches later
	 * checks, "AccountHistory" becomes history, and "AccountShare" becomes sharing. The match is
	 * on the lowercased name, so casing of the API name does not matter.
	 */
	protected ObjectType initObjectType() {
		String s = getName().toLowerCase();

		if (s.endsWith("__c")) {
			if (isCustomSetting())
				return ObjectType.custom_settings;
			return ObjectType.custom_data;
		}
		if (s.endsWith("changeevent"))
			return ObjectType.change_event;
		// Checked before "history" and "feed", so a name ending in "tag" is a tag object even if
		// it contains those words.
		if (s.endsWith("tag")) 
			return ObjectType.tag;
		if (s.endsWith("history"))
			return ObjectType.history;

		if (s.endsWith("feed"))
			return ObjectType.feed;

		if (s.endsWith("localization"))
			return ObjectType.localization;
		if (s.endsWith("votestat") || s.endsWith("viewstat")) {
			return ObjectType.stats;
		}
		if (s.endsWith("__kav") || s.endsWith("__ka")) {
			return ObjectType.knowledge_article;
		}
		if (s.endsWith("ownersharingrule") || s.endsWith("share")) {
			return ObjectType.sharing;
		}
		if (SfdcRefData.INSTANCE.isMetadataObject(s)) {
			return ObjectType.metadata;
		}

		// Reached only when no fixed suffix or metadata lookup matched; types without a suffix are
		// skipped, and the first enum constant whose suffix name ends the string wins.
		for (ObjectType type : ObjectType.values()) {
			if (type.getSuffix() == null) continue;
			if (s.endsWith(type.getSuffix().name().toLowerCase())) {
				return type;
			}
		}
		// Default for any name that matched nothing above, e.g. "Account".
		return ObjectType.standard_data;
	}

	public boolean isInitializedViaToolingApi() {
		return initializedViaToolingApi;
	}

	public SobjectBase setInitializedViaToolingApi(boolean initializedViaToolingApi) {
		this.initializedViaToolingApi = initializedViaToolingApi;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public SobjectBase setLabel(String label) {
		this.label = label;
		return this;
	}

	/**
	 * Built once as label plus name in brackets, e.g. "Account (Account)"; a later setLabel does
	 * not change the cached text, and a null label gives "null (Name)".
	 */
	@Override
	public String getUILabel() {
		if (displayLabel == null) {
			displayLabel = getLabel() + " (" + getName() + ")";
		}
		return displayLabel;
	}

	public String getLowerDisplayLabel() {
		if (ldisplayLabel == null) {
			ldisplayLabel = getUILabel().toLowerCase();
		}
		return ldisplayLabel;
	}

	/**
	 * Uses the same two values as equals, each null-safe, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getConnectionId() == null) ? 0 : getConnectionId().hashCode());
		result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so two subclasses with the same connection and name are not equal.
		if (getClass() != obj.getClass())
			return false;
		SobjectBase other = (SobjectBase) obj;
		if (getConnectionId() == null) {
			if (other.getConnectionId() != null)
				return false;
		} else if (!getConnectionId().equals(other.getConnectionId()))
			return false;
		if (getName() == null) {
			if (other.getName() != null)
				return false;
		} else if (!getName().equals(other.getName()))
			return false;
		return true;
	}

	/**
	 * Same test as isCustomMetadataObject.
	 */
	public boolean isCustomMetadata() {
		if (getObjectType() == ObjectType.custom_metadata)
			return true;
		return false;
	}

	public boolean isCustomSettings() {
		if (getObjectType() == ObjectType.custom_settings)
			return true;
		return false;
	}

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public SobjectBase setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
		return this;
	}

	/**
	 * Resolved once through ImageProvider and cached for later calls.
	 */
	public String getImageId() {
		if (imageId == null) {
			imageId = ImageProvider.iconNameForSobject(this);
		}
		return imageId;
	}

	/**
	 * Custom-defined types are always true; other objects are true unless the reference data lists
	 * the name as not supporting query-more.
	 */
	public boolean isQueryMoreable() {
		if (getObjectType().isCustom())
			return true;
		return !SfdcRefData.INSTANCE.isNoQueryMoreObject(getName());
	}
}
