/*
 * Gives the default drag and drop rules for table rows: any selection may be dragged, a drop is
 * valid only onto a FolderRecord, and a drop onto a target is always accepted.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.realfire.internal.connection.model.query.FolderRecord;

import java.util.List;

import org.eclipse.jface.viewers.ViewerDropAdapter;

public interface DataTableDropValidator<T> {

	default boolean canDrag(List<T> items) {
		return true;
	}

	default boolean canDrop(List<T> items, int location, T targetElement) {
		// LOCATION_ON means on the item itself, so dropping before or after a folder is refused.
		if (location == ViewerDropAdapter.LOCATION_ON && targetElement instanceof FolderRecord) {
			return true;
		}
		return false;
	}

	default boolean canDropOn(List<T> items, T target) {
		return true;
	}
}
