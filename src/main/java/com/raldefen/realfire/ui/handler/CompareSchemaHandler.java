/*
 * Opens the schema compare editor for two connections that the user picks one after the other. At
 * least two configured connections are needed; with fewer, an error is shown.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.common.ConnectionSelectionDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.compare.CompareEditor;

public class CompareSchemaHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // With zero or one connection the command stops here, after the error message.
        if (ConnectionService.instance.getConnections().size() <= 1) {
            UiUtils.showError("Two Connections Required", "Compare Schema feature requires two Salesforce connections.");
            return;
        }
        // The first connection picked is shown on the left, the second on the right.
        ConnectionSelectionDialog left = new ConnectionSelectionDialog(UiUtils.getShell());
        // Cancelling either dialog ends the command without opening anything.
        if (!UiUtils.isOk(left.open())) return;
        ConnectionSelectionDialog right = new ConnectionSelectionDialog(UiUtils.getShell());
        if (!UiUtils.isOk(right.open())) return;
        // ensureConnected is called on both picked connections before the compare input is built.
        UiUtils.openEditor2(CompareEditor.ID, new CompareEditor.Input(left.getSelectedConnection().ensureConnected(),
                right.getSelectedConnection().ensureConnected()));
    }
}
