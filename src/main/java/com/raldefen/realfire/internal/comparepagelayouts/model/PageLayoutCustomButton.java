/*
 * Holds a page layout name and a button name with an assigned flag; each setter returns the same
 * object so calls can be chained.
 */
package com.raldefen.realfire.internal.comparepagelayouts.model;

/**
 * A button placed on a page layout.
 */
public class PageLayoutCustomButton {
	private String pageLayout;
	private String button;
	/**
	 * False until setAssigned(true) is called.
	 */
	private boolean assigned;

	public String getPageLayout() {
		return pageLayout;
	}

	public PageLayoutCustomButton setPageLayout(String pageLayout) {
		this.pageLayout = pageLayout;
		return this;
	}

	public String getButton() {
		return button;
	}

	public PageLayoutCustomButton setButton(String button) {
		this.button = button;
		return this;
	}

	public boolean isAssigned() {
		return assigned;
	}

	public PageLayoutCustomButton setAssigned(boolean assigned) {
		this.assigned = assigned;
		return this;
	}
}
