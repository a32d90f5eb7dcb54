/*
 * Opens the refer-friends dialog on the modal shell when the command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.support.ReferFriendsDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

public class ReferFriendsHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        new ReferFriendsDialog(UiUtils.getModalShell()).open();
    }
}
