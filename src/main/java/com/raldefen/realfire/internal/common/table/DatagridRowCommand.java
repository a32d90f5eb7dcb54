/*
 * Multi-row command that carries row positions; NatTable converts them layer by layer as it passes
 * the command down the stack.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.command.AbstractMultiRowCommand;
import org.eclipse.nebula.widgets.nattable.command.ILayerCommand;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;

/**
 * Announces rows inserted at the given positions of a layer; handled by RowInsertCommandHandler.
 */
public class DatagridRowCommand extends AbstractMultiRowCommand {

	public DatagridRowCommand(ILayer layer, int... rowPositions) {
		super(layer, rowPositions);
	}

	/**
	 * Copy constructor used by cloneCommand; the positions are taken from the given command.
	 */
	protected DatagridRowCommand(DatagridRowCommand command) {
		super(command);
	}

	@Override
	public ILayerCommand cloneCommand() {
		// Returning this subclass keeps the clone's type, so the handler registered for
		// DatagridRowCommand still matches it.
		return new DatagridRowCommand(this);
	}
}
