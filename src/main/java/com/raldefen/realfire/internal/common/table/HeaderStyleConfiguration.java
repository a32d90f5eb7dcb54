/*
 * Column header style built on NatTable's defaults, using the dialog font and the column source's
 * alignment, or centred alignment when the settings have no column source.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.nebula.widgets.nattable.layer.config.DefaultColumnHeaderStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class HeaderStyleConfiguration extends DefaultColumnHeaderStyleConfiguration {

    public HeaderStyleConfiguration(DatagridConfig settings) {
        hAlign = settings.getColumnSource() == null ? HorizontalAlignmentEnum.CENTER
                : settings.getColumnSource().getHorizontalAlignment();
        font = UiUtils.getDialogFont();
    }

}
