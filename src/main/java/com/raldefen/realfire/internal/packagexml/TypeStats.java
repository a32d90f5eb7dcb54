/*
 * Holds the summary figures for one metadata type: the type, how many named members it has, and
 * whether a wildcard member appears. Its setters return this for chaining.
 */
package com.raldefen.realfire.internal.packagexml;

import com.raldefen.common.sfdc.model.MetadataType;

public class TypeStats{
	private MetadataType type;
	private int count;
	private boolean wildcards;
	
	public MetadataType getType() { return type; }
	public TypeStats setType(MetadataType type) { this.type = type; return this; }
	public int getCount() { return count; }
	public TypeStats setCount(int count) { this.count = count; return this; }
	public boolean isWildcards() { return wildcards; }
	public TypeStats setWildcards(boolean wildcards) { this.wildcards = wildcards; return this; }
	
}
