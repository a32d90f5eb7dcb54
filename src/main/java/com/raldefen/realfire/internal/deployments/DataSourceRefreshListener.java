/*
 * Attached to the panel's type dropdown: each selection rebuilds the details area through
 * rebuildSourceWidgets, swapping file picker and name dropdown, which then notifies listeners.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class DataSourceRefreshListener extends CheckedSelectionAdapter {
    final DataSourcePanel panel;

    DataSourceRefreshListener(DataSourcePanel panel) {
        this.panel = panel;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        panel.rebuildSourceWidgets();
    }
}
