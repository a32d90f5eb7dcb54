/*
 * Command handler that opens the about dialog, parented to the modal shell, when it runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.about.AboutDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

public class AboutProductHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        AboutDialog dialog = new AboutDialog(UiUtils.getModalShell());
        dialog.open();
    }

}
