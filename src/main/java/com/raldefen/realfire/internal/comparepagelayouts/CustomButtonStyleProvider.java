/*
 * Gives the style labels for each cell of the custom button grid, where a row is a button and a
 * column is a layout. Every cell is centered and gets exactly one of ASSIGNED or UNASSIGNED,
 * depending on the usage record the model returns for that button and layout.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.grid.CellDataSource;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.comparepagelayouts.model.CustomButton;
import com.raldefen.realfire.internal.comparepagelayouts.model.PageLayoutCustomButton;

import java.util.ArrayList;
import java.util.List;

class CustomButtonStyleProvider implements CellDataSource<CustomButton, MetadataResource> {

	private ComparePageLayoutsModel model;
	final CustomButtonComparePanel panel;

	public CustomButtonStyleProvider(CustomButtonComparePanel panel, ComparePageLayoutsModel model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public List<String> getLabels(CustomButton row, MetadataResource col) {
		List<String> styles = new ArrayList<>();
		styles.add("REALFIRE_HALIGN_CENTER");

		// Both a missing usage record and one with isAssigned false lead to UNASSIGNED, so this
		// method never returns null.
		PageLayoutCustomButton usage = model.getCustomButtonUsage(row, col);

		if (usage != null && usage.isAssigned()) {
			styles.add("REALFIRE_ASSIGNED");
		} else {
			styles.add("REALFIRE_UNASSIGNED");
		}

		return styles;
	}
}
