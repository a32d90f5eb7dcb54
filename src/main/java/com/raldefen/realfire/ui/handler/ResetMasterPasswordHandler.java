/*
 * Hands the whole master-password reset to MasterPasswordManager, with no confirmation step here.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.crypto.MasterPasswordManager;

public class ResetMasterPasswordHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        MasterPasswordManager.INSTANCE.resetMasterPassword();
    }
}
