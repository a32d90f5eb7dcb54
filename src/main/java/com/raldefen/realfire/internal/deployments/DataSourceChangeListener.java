/*
 * Relays selections from the panel's name dropdown to DataSourcePanel.notifyChanged, so the
 * panel's change callback runs without any widgets being rebuilt.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class DataSourceChangeListener extends CheckedSelectionAdapter {
    final DataSourcePanel panel;

    DataSourceChangeListener(DataSourcePanel panel) {
        this.panel = panel;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        panel.notifyChanged();
    }
}
