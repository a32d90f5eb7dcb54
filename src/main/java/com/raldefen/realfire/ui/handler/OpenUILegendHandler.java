/*
 * Opens the UiLegendDialog on the current shell. The event argument is not used.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.legend.UiLegendDialog;

public class OpenUILegendHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        new UiLegendDialog(UiUtils.getShell()).open();
    }

}
