/*
 * Two-state switch; ExplorerSearchSettings treats only all as searching metadata.
 */
package com.raldefen.realfire.internal.view.explorer.model;

/**
 * Whether the explorer search looks into the metadata nodes.
 */
public enum ExplorerMetadataSearchLevelType {
	all, none
}
