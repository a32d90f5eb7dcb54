/*
 * Carries one limit row for an object with fluent setters. max and remaining accept boxed values
 * but store primitives, so their getters never return null; used and usedPercentage are stored
 * exactly as given, and nothing here derives them from max and remaining, so the caller keeps the
 * four consistent.
 */
package com.raldefen.realfire.internal.reports.objectlimits.model;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;

/**
 * One EntityLimit row of an object: the limit, its maximum, what remains and what is used.
 */
public class ObjectLimitsEntry {
	private SobjectSummary object;
	private String label;
	private int max;
	private int remaining;
	private int used;
	/**
	 * Stored as given; the scale of the number is whatever the caller puts in.
	 */
	private double usedPercentage;

	public SobjectSummary getObject() {
		return object;
	}

	public ObjectLimitsEntry setObject(SobjectSummary object) {
		this.object = object;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public ObjectLimitsEntry setLabel(String label) {
		this.label = label;
		return this;
	}

	public int getMax() {
		return max;
	}

	/** A null value (no figure returned) counts as 0. */
	public ObjectLimitsEntry setMax(Integer max) {
		this.max = max == null ? 0 : max;
		return this;
	}

	public int getRemaining() {
		return remaining;
	}

	/** A null value (no figure returned) counts as 0. */
	public ObjectLimitsEntry setRemaining(Integer remaining) {
		this.remaining = remaining == null ? 0 : remaining;
		return this;
	}

	public int getUsed() {
		return used;
	}

	public ObjectLimitsEntry setUsed(int used) {
		this.used = used;
		return this;
	}

	public double getUsedPercentage() {
		return usedPercentage;
	}

	public ObjectLimitsEntry setUsedPercentage(double usedPercentage) {
		this.usedPercentage = usedPercentage;
		return this;
	}
}
