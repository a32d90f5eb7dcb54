/*
 * Reuses the local-file opening handler after the professional package.xml license check.
 * isPackageXml returns true, so every chosen file is treated as a package.xml.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.check.LicenseGuard;

import java.io.File;

public class OpenPackageXmlsHandler extends RealfireOpenLocalFileHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requirePackageXmlEditingProfessional();
        super.execute(event);
    }

    @Override
    protected boolean isPackageXml(File file) {
        return true;
    }
}
