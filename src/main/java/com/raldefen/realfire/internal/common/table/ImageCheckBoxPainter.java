package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.CheckBoxPainter;

/**
 * A {@link ICellPainter} for displaying a checkbox using images for checked and unchecked states.
 */
public class ImageCheckBoxPainter extends CheckBoxPainter {

    /**
     * Construct an {@link ImageCheckBoxPainter} with default images for checked and unchecked
     * states.
     */
    public ImageCheckBoxPainter() {
        super(UIResources.getImage("checkbox_checked.png"),
                UIResources.getImage("checkbox_unchecked.png"), true);
    }

    /**
     * Null is unchecked. Boolean values are used as they are, and anything else goes through
     * TypeUtils.toBoolean.
     */
    @Override
    protected boolean isChecked(ILayerCell cell, IConfigRegistry configRegistry) {
        if (cell.getDataValue() == null) {
            return false;
        }

        if (cell.getDataValue() instanceof Boolean) {
            return (Boolean) cell.getDataValue();
        } else {
            return TypeUtils.toBoolean(cell.getDataValue());
        }
    }

}
