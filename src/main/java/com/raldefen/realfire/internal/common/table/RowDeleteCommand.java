/*
 * A multi-row command that marks rows for deletion; cloneCommand builds each copy through the
 * copying constructor, so each layer can convert its own copy.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.command.AbstractMultiRowCommand;
import org.eclipse.nebula.widgets.nattable.command.ILayerCommand;

public class RowDeleteCommand extends AbstractMultiRowCommand {

	protected RowDeleteCommand(RowDeleteCommand command) {
		super(command);
	}

	@Override
	public ILayerCommand cloneCommand() {
		return new RowDeleteCommand(this);
	}
	
}
