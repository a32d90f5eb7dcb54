/*
 * Has one kind, sobject, which isSobject tests for.
 */
package com.raldefen.realfire.internal.favorite.model;

/**
 * The kind of item marked as a favorite.
 */
public enum FavoriteType {
	sobject;

	public boolean isSobject() {
		return this == sobject;
	}
}
