/*
 * Disconnects the current default connection; when there is no default connection, the command
 * does nothing.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class DisconnectHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        SalesforceConnection connection = ConnectionService.instance.getDefaultConnection();
        if (connection != null) {
            connection.disconnect();
        }
    }

}
