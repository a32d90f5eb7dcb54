/*
 * Shows the record preview view by its view id.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;

public class ShowRecordPreviewHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        UiUtils.showView2("com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView");
    }
}
