/*
 * Opens the contact support dialog over the modal shell when the command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.support.ContactSupportDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

public class ContactSupportHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        new ContactSupportDialog(UiUtils.getModalShell()).open();
    }

}
