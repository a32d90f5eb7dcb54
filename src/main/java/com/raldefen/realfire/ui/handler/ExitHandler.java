/*
 * Handles Exit by closing the active window's shell, the same path a click on the window's close
 * button takes.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;

/**
 * File > Exit closes the window the way its close button does, so
 * ApplicationWorkbenchWindowAdvisor.preWindowShellClose asks "Exit Realfire?" once.
 */
public class ExitHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        UiUtils.getActiveWindow().getShell().close();
    }
}
