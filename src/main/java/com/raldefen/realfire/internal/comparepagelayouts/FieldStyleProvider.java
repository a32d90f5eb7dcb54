/*
 * Turns a field's behavior on a layout into style labels: Readonly gives ACCESS_READ, Edit gives
 * ACCESS_WRITE and Required gives ACCESS_WRITE_REQUIRED, each added after center alignment. Fields
 * read from a mini layout are recorded as Readonly by the loader, so they show as ACCESS_READ.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.grid.CellDataSource;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.comparepagelayouts.model.PageLayoutField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.UiBehavior;

import java.util.ArrayList;
import java.util.List;

class FieldStyleProvider implements CellDataSource<SobjectField, MetadataResource> {

	private ComparePageLayoutsModel model;
	final FieldComparePanel panel;

	public FieldStyleProvider(FieldComparePanel panel, ComparePageLayoutsModel model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public List<String> getLabels(SobjectField row, MetadataResource col) {
		List<String> styles = new ArrayList<>();
		styles.add("REALFIRE_HALIGN_CENTER");

		PageLayoutField usage = model.getFieldUsage(row, col);
		// Returns null rather than the list, so a cell whose field is not on the layout gets no
		// labels at all, not even alignment.
		if (usage == null) {
			return null;
		} else if (usage.getType() == UiBehavior.Readonly) {
			styles.add("ACCESS_READ");
			return styles;
		} else if (usage.getType() == UiBehavior.Edit) {
			styles.add("ACCESS_WRITE");
			return styles;
		} else if (usage.getType() == UiBehavior.Required) {
			styles.add("ACCESS_WRITE_REQUIRED");
			return styles;
		}

		// Any other UiBehavior also returns null, and the alignment label added above is dropped.
		return null;
	}
}
