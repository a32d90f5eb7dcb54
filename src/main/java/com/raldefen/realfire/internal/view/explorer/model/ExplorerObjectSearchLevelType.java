/*
 * Levels are cumulative: each later constant includes everything the earlier ones search, as the
 * checks in ExplorerSearchSettings show.
 */
package com.raldefen.realfire.internal.view.explorer.model;

/**
 * How deep the explorer search looks into objects: objects only, also their fields, or also their
 * parent/child relationships.
 */
public enum ExplorerObjectSearchLevelType {
	objects, objects_fields, objects_fields_relationships
}
