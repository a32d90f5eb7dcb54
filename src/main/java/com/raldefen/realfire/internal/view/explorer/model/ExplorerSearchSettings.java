/*
 * Holds two search levels that are never null and derives three boolean checks from them. The
 * checks carry JsonIgnore, so only the two levels are written to JSON.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.json.JsonSerializable;

/**
 * What the explorer's filter text searches, kept in the preferences as JSON.
 */
public class ExplorerSearchSettings implements JsonSerializable {

	/**
	 * Defaults are objects with their fields, and all metadata.
	 */
	private ExplorerObjectSearchLevelType objectSearchLevel = ExplorerObjectSearchLevelType.objects_fields;
	private ExplorerMetadataSearchLevelType metadataSearchLevel = ExplorerMetadataSearchLevelType.all;

	public ExplorerObjectSearchLevelType getObjectSearchLevel() {
		return objectSearchLevel;
	}

	/** A null level keeps the default, so the settings dialog always has a selection. */
	public ExplorerSearchSettings setObjectSearchLevel(ExplorerObjectSearchLevelType objectSearchLevel) {
		this.objectSearchLevel = objectSearchLevel == null ? ExplorerObjectSearchLevelType.objects_fields
				: objectSearchLevel;
		return this;
	}

	public ExplorerMetadataSearchLevelType getMetadataSearchLevel() {
		return metadataSearchLevel;
	}

	public ExplorerSearchSettings setMetadataSearchLevel(ExplorerMetadataSearchLevelType metadataSearchLevel) {
		// Same null rule as the object level: null falls back to all.
		this.metadataSearchLevel = metadataSearchLevel == null ? ExplorerMetadataSearchLevelType.all
				: metadataSearchLevel;
		return this;
	}

	@JsonIgnore
	public boolean isSearchFields() {
		// Both objects_fields and objects_fields_relationships search fields. Only plain objects
		// skips them.
		return objectSearchLevel == ExplorerObjectSearchLevelType.objects_fields
				|| objectSearchLevel == ExplorerObjectSearchLevelType.objects_fields_relationships;
	}

	@JsonIgnore
	public boolean isSearchRels() {
		// Relationships are searched only at the deepest level, which also includes fields.
		return objectSearchLevel == ExplorerObjectSearchLevelType.objects_fields_relationships;
	}

	@JsonIgnore
	public boolean isSearchMetadata() {
		return metadataSearchLevel == ExplorerMetadataSearchLevelType.all;
	}
}
