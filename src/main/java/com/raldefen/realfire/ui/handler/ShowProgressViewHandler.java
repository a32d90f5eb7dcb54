/*
 * Shows the platform's standard progress view.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;

public class ShowProgressViewHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        UiUtils.showView2("org.eclipse.ui.views.ProgressView");
    }
}
