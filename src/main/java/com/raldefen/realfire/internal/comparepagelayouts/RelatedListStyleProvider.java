/*
 * Styles the cells of the related list grid. Each cell is centered, and ASSIGNED is added only
 * when the model has a usage record for that related list on that layout.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.grid.CellDataSource;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;

import java.util.ArrayList;
import java.util.List;

class RelatedListStyleProvider implements CellDataSource<String, MetadataResource> {

	private ComparePageLayoutsModel model;
	final RelatedListComparePanel panel;

	public RelatedListStyleProvider(RelatedListComparePanel panel, ComparePageLayoutsModel model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public List<String> getLabels(String row, MetadataResource col) {
		List<String> styles = new ArrayList<>();
		styles.add("REALFIRE_HALIGN_CENTER");

		// The record may come from either the mini layout or the main related lists, and this
		// check does not tell them apart.
		if (model.getRelatedListUsage(row, col) != null) {
			styles.add("REALFIRE_ASSIGNED");
		}

		return styles;
	}
}
