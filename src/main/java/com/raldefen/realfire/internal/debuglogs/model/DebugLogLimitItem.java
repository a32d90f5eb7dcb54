/*
 * Models the limit usage table as a two-level tree. A root item stands for the block and holds its
 * lines as children. Each line carries the step, the code unit, the limit name and the used,
 * maximum and remaining counts. All counts are boxed, so a value that was never set stays null.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.model.ChildrenProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a LIMIT_USAGE_FOR_NS block ("Number of SOQL queries: 3 out of 100"), or, as a root
 * node, the block itself with its lines as children.
 */
public class DebugLogLimitItem implements ChildrenProvider<DebugLogLimitItem> {

	private boolean rootNode;
	private Integer stepNum;
	private String codeUnit;
	private String limitName;
	private Integer used;
	private Integer max;
	/**
	 * Stored as given rather than computed from used and max.
	 */
	private Integer remaining;
	private List<DebugLogLimitItem> children = new ArrayList<>();

	public boolean isRootNode() {
		return rootNode;
	}

	public DebugLogLimitItem setRootNode(boolean rootNode) {
		this.rootNode = rootNode;
		return this;
	}

	public Integer getStepNum() {
		return stepNum;
	}

	public DebugLogLimitItem setStepNum(Integer stepNum) {
		this.stepNum = stepNum;
		return this;
	}

	public String getCodeUnit() {
		return codeUnit;
	}

	public DebugLogLimitItem setCodeUnit(String codeUnit) {
		this.codeUnit = codeUnit;
		return this;
	}

	public String getLimitName() {
		return limitName;
	}

	public DebugLogLimitItem setLimitName(String limitName) {
		this.limitName = limitName;
		return this;
	}

	public Integer getUsed() {
		return used;
	}

	public DebugLogLimitItem setUsed(Integer used) {
		this.used = used;
		return this;
	}

	public Integer getMax() {
		return max;
	}

	public DebugLogLimitItem setMax(Integer max) {
		this.max = max;
		return this;
	}

	public Integer getRemaining() {
		return remaining;
	}

	public DebugLogLimitItem setRemaining(Integer remaining) {
		this.remaining = remaining;
		return this;
	}

	/**
	 * Used as a percentage of the maximum, 0 when either is unknown or the maximum is 0. For
	 * example 3 out of 100 gives 3.0.
	 */
	public double getUsedPercentage() {
		// Checks for null before unboxing, and the 0 guard avoids dividing by zero. 100.0 makes
		// the division floating point, so 1 out of 3 gives about 33.3 instead of being cut to a
		// whole number.
		if (used == null || max == null || max == 0) {
			return 0;
		}
		return used * 100.0 / max;
	}

	@Override
	public List<DebugLogLimitItem> getChildren() {
		return children;
	}

	/**
	 * Replaces the list reference, so the list passed in becomes this item's own children.
	 */
	public DebugLogLimitItem setChildren(List<DebugLogLimitItem> children) {
		this.children = children;
		return this;
	}
}
