/*
 * Opens the connection editor dialog for a new connection once the license guard check on the
 * number of connections has run.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionEditorDialog;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;

public class NewConnectionHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        LicenseGuard.instance.requireSalesforceConnectionsUnderLimit();

        new ConnectionEditorDialog(UiUtils.getModalShell()).open();
    }

}
