/*
 * Aggregate configuration for the column header that joins a header style built from the settings
 * with resize hover bindings on the given hover layer.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.config.AggregateConfiguration;
import org.eclipse.nebula.widgets.nattable.hover.HoverLayer;
import org.eclipse.nebula.widgets.nattable.hover.config.ColumnHeaderResizeHoverBindings;

public class HeaderConfiguration extends AggregateConfiguration {

    private DatagridConfig settings;

    public HeaderConfiguration(DatagridConfig settings, HoverLayer hoverLayer) {
        this.settings = settings;
        // The settings field must be set before this call because addStyleConfiguration reads it;
        // style comes first, then the hover bindings.
        addStyleConfiguration();
        addHoverBindings(hoverLayer);
    }

    protected void addHoverBindings(HoverLayer hoverLayer) {
        addConfiguration(new ColumnHeaderResizeHoverBindings(hoverLayer));
    }

    protected void addStyleConfiguration() {
        addConfiguration(new HeaderStyleConfiguration(settings));
    }

}
