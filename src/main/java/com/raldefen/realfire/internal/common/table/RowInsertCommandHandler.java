/*
 * Handles DatagridRowCommand by firing a RowInsertEvent with one range per row position. It
 * changes no data itself; the event only tells the layers above that rows appeared.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.command.ILayerCommandHandler;
import org.eclipse.nebula.widgets.nattable.coordinate.Range;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.event.RowInsertEvent;

public class RowInsertCommandHandler implements ILayerCommandHandler<DatagridRowCommand> {

	@Override
	public Class<DatagridRowCommand> getCommandClass() {
		return DatagridRowCommand.class;
	}

	public boolean handleInsert(final ILayer layer, DatagridRowCommand command) {
		// When the positions cannot be converted to this layer, false reports the command as not
		// handled, and no event fires.
		if (command.convertToTargetLayer(layer)) {
			// Range ends are exclusive, so position 5 gives [5,6); three positions give three
			// separate ranges, even when they are adjacent.
			layer.fireLayerEvent(new RowInsertEvent(layer, command.getRowPositions().stream()
					.map(pos -> new Range(pos, pos + 1)).toArray(Range[]::new)));
			return true;
		}
		return false;
	}

	@Override
	public boolean doCommand(ILayer targetLayer, DatagridRowCommand command) {
		return handleInsert(targetLayer, command);
	}

}
