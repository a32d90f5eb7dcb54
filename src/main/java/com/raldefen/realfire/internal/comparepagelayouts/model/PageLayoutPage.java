/*
 * Pairs a page layout name with the name of a page it contains; setters return the same instance
 * so the object can be built in one chained expression.
 */
package com.raldefen.realfire.internal.comparepagelayouts.model;

/**
 * A Visualforce page placed on a page layout.
 */
public class PageLayoutPage {
	private String pageLayout;
	private String page;

	public String getPageLayout() {
		return pageLayout;
	}

	public PageLayoutPage setPageLayout(String pageLayout) {
		this.pageLayout = pageLayout;
		return this;
	}

	public String getPage() {
		return page;
	}

	public PageLayoutPage setPage(String page) {
		this.page = page;
		return this;
	}
}
