/*
 * Holds one distinct value seen during analysis and how often it occurred; increment raises the
 * count by one, starting from zero.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

public class FieldDataAnalysisValue {

	private String value;
	private int count;
	
	public String getValue() {
		return value;
	}
	public FieldDataAnalysisValue setValue(String value) {
		this.value = value;
		return this;
	}
	public int getCount() {
		return count;
	}
	public FieldDataAnalysisValue setCount(int count) {
		this.count = count;
		return this;
	}
	public void increment() {
		count ++;
	}
}
