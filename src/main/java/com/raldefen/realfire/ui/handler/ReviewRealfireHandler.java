/*
 * Opens the review dialog on the modal shell when the command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.review.ReviewDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

public class ReviewRealfireHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        new ReviewDialog(UiUtils.getModalShell()).open();
    }
}
