/*
 * When the command runs, shows the license dialog through the license service.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.LicenseService;

public class ManageLicenseHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseService.instance.showLicenseDialog();
    }

}
