/*
 * Opens the file upload manifest dialog over the modal shell, after the license guard check for
 * this feature.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.upload.FileUploadManifestDialog;

public class GenerateFileUploadManifestFileHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // Runs before the dialog is created.
        LicenseGuard.instance.requireFileUploadManifestGenerator();

        new FileUploadManifestDialog(UiUtils.getModalShell()).open();
    }

}
