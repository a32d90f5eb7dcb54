/*
 * Wires a right-click context menu into the table body. The constructor builds the menu model and
 * its SWT popup once, when the configuration is created. configureUiBindings then binds right
 * mouse presses in the body to an action that shows that same menu.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.menu.PopupMenuBuilder;
import org.eclipse.swt.SWT;

public class BodyMenuConfiguration extends AbstractUiBindingConfiguration{
	
	private DatagridContextMenu menuModel;

	public BodyMenuConfiguration(final NatTable natTable, SelectionLayer selectionLayer, DatagridMenuPopulator menuPopulator) {
		
		// The model is kept in a field so that the binding registered later shows the menu built
		// here rather than a new one.
		menuModel = new DatagridContextMenu(natTable, selectionLayer, menuPopulator);
		PopupMenuBuilder rightClickMenuBuilder = new PopupMenuBuilder(natTable, menuModel.getMenu());
		rightClickMenuBuilder.build();
	}

	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		// Button 3 is the right mouse button in SWT; the matcher also accepts presses that carry
		// no region labels.
		uiBindingRegistry.registerMouseDownBinding(
				new BodyRightClickMatcher(this, SWT.NONE, GridRegion.BODY, 3),
				new ShowMenuMouseAction(menuModel));
		
	}
	
}
