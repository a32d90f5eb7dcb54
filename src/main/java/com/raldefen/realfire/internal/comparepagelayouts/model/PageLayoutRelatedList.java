/*
 * Pairs a page layout name with the name of a related list on it; each setter returns the same
 * instance, so both values can be set in one chained expression.
 */
package com.raldefen.realfire.internal.comparepagelayouts.model;

/**
 * A related list placed on a page layout.
 */
public class PageLayoutRelatedList {
	private String pageLayout;
	private String relatedList;

	public String getPageLayout() {
		return pageLayout;
	}

	public PageLayoutRelatedList setPageLayout(String pageLayout) {
		this.pageLayout = pageLayout;
		return this;
	}

	public String getRelatedList() {
		return relatedList;
	}

	public PageLayoutRelatedList setRelatedList(String relatedList) {
		this.relatedList = relatedList;
		return this;
	}
}
