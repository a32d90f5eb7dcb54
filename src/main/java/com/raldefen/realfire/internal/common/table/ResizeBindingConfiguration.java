/*
 * Registers mouse bindings for resizing columns and rows by dragging header edges. Over each edge,
 * a first-move binding shows the resize cursor and a button-1 drag mode performs the resize. For
 * columns, a double click auto-sizes and a single click is swallowed. A catch-all move binding
 * clears the cursor elsewhere.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.resize.action.AutoResizeColumnAction;
import org.eclipse.nebula.widgets.nattable.resize.action.ColumnResizeCursorAction;
import org.eclipse.nebula.widgets.nattable.resize.action.RowResizeCursorAction;
import org.eclipse.nebula.widgets.nattable.resize.event.ColumnResizeEventMatcher;
import org.eclipse.nebula.widgets.nattable.resize.event.RowResizeEventMatcher;
import org.eclipse.nebula.widgets.nattable.resize.mode.ColumnResizeDragMode;
import org.eclipse.nebula.widgets.nattable.resize.mode.RowResizeDragMode;
import org.eclipse.nebula.widgets.nattable.ui.action.ClearCursorAction;
import org.eclipse.nebula.widgets.nattable.ui.action.NoOpMouseAction;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.swt.SWT;

public class ResizeBindingConfiguration extends AbstractUiBindingConfiguration {

	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {

		// Column Resize Bindings
		uiBindingRegistry.registerFirstMouseMoveBinding(
				new ColumnResizeEventMatcher(SWT.NONE, GridRegion.ROW_HEADER, 0),
				new ColumnResizeCursorAction());
		// A matcher built with no arguments matches any move, so the cursor is cleared whenever
		// the more specific first-move bindings above do not match.
		uiBindingRegistry.registerMouseMoveBinding(new MouseEventMatcher(),
				new ClearCursorAction());
		// Registering as "first" puts this ahead of drag modes already registered, so a drag that
		// starts on a column edge resizes instead of triggering another drag behaviour.
		uiBindingRegistry.registerFirstMouseDragMode(
				new ColumnResizeEventMatcher(SWT.NONE, GridRegion.ROW_HEADER, 1),
				new ColumnResizeDragMode());
		// A double click on the edge resizes the column to fit its content.
		uiBindingRegistry.registerDoubleClickBinding(
				new ColumnResizeEventMatcher(SWT.NONE, GridRegion.ROW_HEADER, 1),
				new AutoResizeColumnAction());
		// The no-op action consumes a single click on a resize edge, so the click does not fall
		// through to later click bindings.
		uiBindingRegistry.registerSingleClickBinding(
				new ColumnResizeEventMatcher(SWT.NONE, GridRegion.ROW_HEADER, 1),
				new NoOpMouseAction());

		// Row Resize Bindings
		uiBindingRegistry.registerFirstMouseMoveBinding(
				new RowResizeEventMatcher(SWT.NONE, GridRegion.COLUMN_HEADER, 0),
				new RowResizeCursorAction());
		// Row resizing follows the same pattern: a cursor on move, and a drag mode on button 1.
		uiBindingRegistry.registerFirstMouseDragMode(
				new RowResizeEventMatcher(SWT.NONE, GridRegion.COLUMN_HEADER, 1),
				new RowResizeDragMode());

		// Rows can also be resized from the corner region, using the same cursor and drag pair.
		uiBindingRegistry.registerFirstMouseMoveBinding(
				new RowResizeEventMatcher(SWT.NONE, GridRegion.CORNER, 0),
				new RowResizeCursorAction());
		uiBindingRegistry.registerFirstMouseDragMode(
				new RowResizeEventMatcher(SWT.NONE, GridRegion.CORNER, 1),
				new RowResizeDragMode());
	}
}
