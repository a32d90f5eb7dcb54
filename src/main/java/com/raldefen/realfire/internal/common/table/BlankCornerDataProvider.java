/*
 * Corner data provider that takes its size from the column header and row header providers but
 * shows no text in the corner.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultCornerDataProvider;

public class BlankCornerDataProvider extends DefaultCornerDataProvider {

    public BlankCornerDataProvider(IDataProvider columnHeaderDataProvider,
            IDataProvider rowHeaderDataProvider) {
        super(columnHeaderDataProvider, rowHeaderDataProvider);
    }

    /**
     * Gives the same empty string for every position, so each corner cell is blank.
     */
    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        return "";
    }

}
