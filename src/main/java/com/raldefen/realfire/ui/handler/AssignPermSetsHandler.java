package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class AssignPermSetsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        ConnectionService.instance.getDefaultConnection();
    }

    public void handle(SalesforceConnection conn) {

        // finish later
    }
}
