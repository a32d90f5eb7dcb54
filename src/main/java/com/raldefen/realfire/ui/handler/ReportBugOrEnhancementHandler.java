/*
 * Opens the new-issue page of the tracker through UiUtils.openUrl.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;

public class ReportBugOrEnhancementHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        UiUtils.openUrl("https://tracker.example/issues/new");
    }
}
