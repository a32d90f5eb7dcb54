/*
 * Asks for confirmation, then clears the stored password salt and sample password, and after them
 * every saved connection credential.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

public class RemoveMasterPasswordHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        var question = "If you remove master password, all saved passwords would be removed.\n\n"
                + "Are you sure you want to remove master password?";
        // If the user declines, the handler returns before any setting is changed.
        if (!UiUtils.askQuestion("Remove Master Password?", question)) {
            return;
        }

        WorkspaceManager workspaceManager = WorkspaceManager.instance;
        // Each cast only gives the null argument its type.
        SettingsService.INSTANCE.setPasswordSalt((String) null);
        SettingsService.INSTANCE.setSamplePassword((String) null);
        // The saved passwords and tokens, which only the removed password could decrypt, go too.
        ConnectionService.instance.clearAllCredentials();
    }
}
