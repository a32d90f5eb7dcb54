/*
 * Registers two key bindings on the NatTable's UI binding registry, both forwarding to the
 * TablePanel, one to copy and one to refresh. NatTable calls configureUiBindings with its
 * registry, and from then on each matching key press calls the panel.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.KeyEventMatcher;
import org.eclipse.swt.SWT;

/**
 * Keys of a TablePanel: Ctrl+C copies the selected cells, F5 runs the configured refresh action.
 */
public class DatagridKeyBindings extends AbstractUiBindingConfiguration {

	private final TablePanel panel;
	private final NatTable natTable;

	public DatagridKeyBindings(TablePanel panel, NatTable natTable) {
		this.panel = panel;
		this.natTable = natTable;
	}

	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		// SWT.MOD1 is Ctrl on Windows and Linux and Command on macOS. The matcher compares the
		// exact modifier mask, so Ctrl+Shift+C does not copy.
		uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.MOD1, 'c'), (table, event) -> panel.copySelection());
		// With SWT.NONE only a bare F5 matches, so Shift+F5 and Ctrl+F5 are ignored.
		uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.NONE, SWT.F5), (table, event) -> panel.runCallback());
	}

	public NatTable getNatTable() {
		return natTable;
	}
}
