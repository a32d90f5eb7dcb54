/*
 * Mutable holder of ten int counters covering fields, parent and child relationships with their
 * standard and custom splits, and record types. Every counter starts at zero and changes only
 * through its own setter. No code here sums the splits into the totals or checks that they agree,
 * so each total has to be set on its own. The four relationship split setters return this and can
 * be chained, while the other setters return void.
 */
package com.raldefen.realfire.ui.model;

public class SobjectStats {
	private int totalFields = 0;
	private int standardFields = 0;
	private int customFields = 0;
	private int parentRels = 0;
	private int childRels = 0;

	/**
	 * For example, new SobjectStats().setParentRelsStandard(3).setParentRelsCustom(2) leaves
	 * parentRels at 0 until setParentRels(5) is called.
	 */
	private int parentRelsStandard = 0;
	private int parentRelsCustom = 0;
	private int childRelsStandard = 0;
	private int childRelsCustom = 0;
	
	private int recordTypes = 0;

	public int getParentRelsStandard() {
		return parentRelsStandard;
	}

	public SobjectStats setParentRelsStandard(int parentRelsStandard) {
		this.parentRelsStandard = parentRelsStandard;
		return this;
	}

	public int getParentRelsCustom() {
		return parentRelsCustom;
	}

	public SobjectStats setParentRelsCustom(int parentRelsCustom) {
		this.parentRelsCustom = parentRelsCustom;
		return this;
	}

	public int getChildRelsStandard() {
		return childRelsStandard;
	}

	public SobjectStats setChildRelsStandard(int childRelsStandard) {
		this.childRelsStandard = childRelsStandard;
		return this;
	}

	public int getChildRelsCustom() {
		return childRelsCustom;
	}

	public SobjectStats setChildRelsCustom(int childRelsCustom) {
		this.childRelsCustom = childRelsCustom;
		return this;
	}

	public int getTotalFields() {
		return totalFields;
	}

	/**
	 * Returns void, unlike the relationship split setters, so it cannot be chained after them; the
	 * value is stored as given, negatives included.
	 */
	public void setTotalFields(int totalFields) {
		this.totalFields = totalFields;
	}

	public int getStandardFields() {
		return standardFields;
	}

	public void setStandardFields(int standardFields) {
		this.standardFields = standardFields;
	}

	public int getCustomFields() {
		return customFields;
	}

	public void setCustomFields(int customFields) {
		this.customFields = customFields;
	}

	public int getParentRels() {
		return parentRels;
	}

	public void setParentRels(int parentRels) {
		this.parentRels = parentRels;
	}

	public int getChildRels() {
		return childRels;
	}

	public void setChildRels(int childRels) {
		this.childRels = childRels;
	}

	public int getRecordTypes() {
		return recordTypes;
	}

	public void setRecordTypes(int recordTypes) {
		this.recordTypes = recordTypes;
	}

	/**
	 * Lists all ten counters in declaration order.
	 */
	@Override
	public String toString() {
		return "SobjectStats [totalFields=" + totalFields + ", standardFields=" + standardFields + ", customFields="
				+ customFields + ", parentRels=" + parentRels + ", childRels=" + childRels + ", parentRelsStandard="
				+ parentRelsStandard + ", parentRelsCustom=" + parentRelsCustom + ", childRelsStandard="
				+ childRelsStandard + ", childRelsCustom=" + childRelsCustom + ", recordTypes=" + recordTypes + "]";
	}

	
	
}
