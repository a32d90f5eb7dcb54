/*
 * Links drag and drop on a datatable viewer to the config's selection model. Each drag and drop
 * check passes the viewer's current selection to that model, which decides whether a drag may
 * start, whether a drop location is valid and what the drop returns.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TransferData;

public class DataTableDragDropAdapter<T> extends ViewerDropAdapter implements DragSourceListener {

	private DatatableViewer<T> source;
	private DatatableConfig<T> model;

	public DataTableDragDropAdapter(DatatableConfig<T> model, DatatableViewer<T> source) {
		super(source.getBaseViewer());
		this.model = model;
		this.source = source;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		if (!model.getSelectionModel().canDrag(source.getSelectedItems())) {
			// Clearing doit stops SWT from starting the drag.
			event.doit = false;
		}
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		// The transfer data is the selected items list itself.
		event.data = source.getSelectedItems();
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
	}

	@Override
	public boolean performDrop(Object data) {
		// The result of canDropOn is returned as the drop outcome; the target comes from the
		// adapter's current target, not from data.
		return model.getSelectionModel().canDropOn(source.getSelectedItems(), (T) getCurrentTarget());
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// Uses the adapter's current location and target instead of the target argument.
		return model.getSelectionModel().canDrop(source.getSelectedItems(), getCurrentLocation(), (T) getCurrentTarget());
	}

}
