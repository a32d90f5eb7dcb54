/*
 * Runs OpenResourceDialogAction when the command reaches this handler; each call uses a new
 * action.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.ui.action.OpenResourceDialogAction;

/**
 * Default handler of the OpenResource command. While the workbench window is active, the
 * OpenResourceDialogAction that ApplicationActionBarAdvisor registers as the window's global
 * action handles the command; this runs the same action when that one is not in effect.
 */
public class OpenResourceHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        new OpenResourceDialogAction().run();
    }
}
