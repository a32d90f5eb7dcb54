/*
 * Handles RowDeleteCommand by firing a RowDeleteEvent for the command's rows. The handler changes
 * no data itself; it only announces the deletion so that layers above can update.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.command.ILayerCommandHandler;
import org.eclipse.nebula.widgets.nattable.coordinate.Range;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.event.RowDeleteEvent;

public class RowDeleteCommandHandler implements ILayerCommandHandler<RowDeleteCommand> {

	@Override
	public Class<RowDeleteCommand> getCommandClass() {
		return RowDeleteCommand.class;
	}

	public boolean handleDelete(final ILayer layer, RowDeleteCommand command) {
		// If the row positions cannot be converted to this layer, false reports the command as not
		// handled.
		if (command.convertToTargetLayer(layer)) {
			// Each row position becomes its own one-row range with an exclusive end, so rows 3 and
			// 4 give [3,4) and [4,5).
			layer.fireLayerEvent(new RowDeleteEvent(layer, command.getRowPositions().stream()
					.map(pos -> new Range(pos, pos + 1)).toArray(Range[]::new)));
			return true;
		}
		return false;
	}

	@Override
	public boolean doCommand(ILayer targetLayer, RowDeleteCommand command) {
		return handleDelete(targetLayer, command);
	}
	
}
