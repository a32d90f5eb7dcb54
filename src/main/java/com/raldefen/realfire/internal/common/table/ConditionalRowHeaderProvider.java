/*
 * Row header data provider whose rows follow the body provider. It reports one column only when
 * auto-size is on and no columns otherwise, so the row header then takes no width.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultRowHeaderDataProvider;

public class ConditionalRowHeaderProvider extends DefaultRowHeaderDataProvider {

    private DatagridConfig settings;

    public ConditionalRowHeaderProvider(DatagridConfig settings, IDataProvider bodyDataProvider) {
        super(bodyDataProvider);
        this.settings = settings;
    }

    @Override
    public int getColumnCount() {
        if (!settings.isAutoSize()) {
            return 0;
        }

        return 1;
    }

}
