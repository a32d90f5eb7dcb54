/*
 * Starts creating a developer-org connection that logs in with credentials. The license check on
 * the number of connections runs first, and the event argument is ignored.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.ui.model.AuthType;

public class NewQuickDevorgCredConnectionHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireSalesforceConnectionsUnderLimit();
        ConnectionService.instance.createConnection(OrgType.devorg, AuthType.credentials);
    }

}
