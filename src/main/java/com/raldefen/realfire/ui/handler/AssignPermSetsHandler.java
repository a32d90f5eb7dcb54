/*
 * Opens the mass assignment editor for a connection by running the widgeted editor command with a
 * MassAssignerEditorInput. The command entry point uses the default connection, while handle can
 * be called directly with any connection.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.massassigner.MassAssignerEditorInput;
import com.raldefen.realfire.internal.ui.UiUtils;

public class AssignPermSetsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        handle(ConnectionService.instance.getDefaultConnection());
    }

    public void handle(SalesforceConnection conn) {

        // The command id equals WidgetedEditor.ID, so the input is shown in that editor.
        UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new MassAssignerEditorInput(conn));
    }
}
