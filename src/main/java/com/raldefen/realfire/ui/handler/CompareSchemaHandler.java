package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.ui.UiUtils;

public class CompareSchemaHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // Zero or one connection shows an error and stops. At least two are required.
        if (ConnectionService.instance.getConnections().size() <= 1) {
            UiUtils.showError("Two Connections Required", "Compare Schema feature requires two Salesforce connections.");
            return;
        }
    }
}
