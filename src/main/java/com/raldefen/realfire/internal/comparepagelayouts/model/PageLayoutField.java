/*
 * Pairs a page layout name with a field name and that field's UiBehavior from the Salesforce
 * metadata API; setters return this for chaining.
 */
package com.raldefen.realfire.internal.comparepagelayouts.model;

import com.sforce.soap.metadata.UiBehavior;

/**
 * A field placed on a page layout, with its behavior there (edit, required, readonly).
 */
public class PageLayoutField {
	private String pageLayout;
	private String field;
	/**
	 * Null until setType is called.
	 */
	private UiBehavior type;

	public String getPageLayout() {
		return pageLayout;
	}

	public PageLayoutField setPageLayout(String pageLayout) {
		this.pageLayout = pageLayout;
		return this;
	}

	public String getField() {
		return field;
	}

	public PageLayoutField setField(String field) {
		this.field = field;
		return this;
	}

	public UiBehavior getType() {
		return type;
	}

	public PageLayoutField setType(UiBehavior type) {
		this.type = type;
		return this;
	}
}
