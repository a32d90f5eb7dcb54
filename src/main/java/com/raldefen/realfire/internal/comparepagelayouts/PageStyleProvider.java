/*
 * Styles the cells of the page grid. Each cell is centered, and it is also marked ASSIGNED when
 * the model has any usage record for that page on that layout.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.grid.CellDataSource;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;

import java.util.ArrayList;
import java.util.List;

class PageStyleProvider implements CellDataSource<String, MetadataResource> {

	private ComparePageLayoutsModel model;
	final PageComparePanel panel;

	public PageStyleProvider(PageComparePanel panel, ComparePageLayoutsModel model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public List<String> getLabels(String row, MetadataResource col) {
		List<String> styles = new ArrayList<>();
		styles.add("REALFIRE_HALIGN_CENTER");

		// Only the presence of a record matters; its contents are not read, and a cell without one
		// keeps just the alignment label.
		if (model.getPageUsage(row, col) != null) {
			styles.add("REALFIRE_ASSIGNED");
		}

		return styles;
	}
}
