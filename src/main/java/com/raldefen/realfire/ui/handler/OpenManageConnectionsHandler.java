/*
 * Opens the ManageConnectionsDialog on the current shell. The event argument is not used and no
 * license check is made.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.ManageConnectionsDialog;

public class OpenManageConnectionsHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        new ManageConnectionsDialog(UiUtils.getShell()).open();
    }

}
