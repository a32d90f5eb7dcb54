/*
 * Styles the cells of the standard button grid the opposite way from the custom button grid. A
 * recorded usage adds UNASSIGNED, and a missing one leaves the cell with only center alignment.
 * Every row comes from some layout's exclude list, so each row has at least one UNASSIGNED cell.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.grid.CellDataSource;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.comparepagelayouts.model.CustomButton;

import java.util.ArrayList;
import java.util.List;

class StandardButtonStyleProvider implements CellDataSource<CustomButton, MetadataResource> {

	private ComparePageLayoutsModel model;
	final StandardButtonComparePanel panel;

	public StandardButtonStyleProvider(StandardButtonComparePanel panel, ComparePageLayoutsModel model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public List<String> getLabels(CustomButton row, MetadataResource col) {
		List<String> styles = new ArrayList<>();
		styles.add("REALFIRE_HALIGN_CENTER");

		// standard buttons recorded for a layout are its excluded ones
		if (model.getStandardButtonUsage(row, col) != null) {
			// ASSIGNED is never added here, so a layout that shows a button has only the alignment
			// label in that cell.
			styles.add("REALFIRE_UNASSIGNED");
		}

		return styles;
	}
}
