/*
 * Opens the developer settings dialog on the modal shell.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.settings.DevSettingsDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

public class ViewDevSettingsHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        new DevSettingsDialog(UiUtils.getModalShell()).open();
    }
}
