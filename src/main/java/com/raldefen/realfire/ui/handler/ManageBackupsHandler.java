/*
 * Checks the backup-and-restore license requirement, then opens the backup management dialog over
 * the modal shell.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.sync.ManageBackupsDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

public class ManageBackupsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireBackupAndRestore();

        new ManageBackupsDialog(UiUtils.getModalShell()).open();
    }
}
