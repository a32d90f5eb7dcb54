/*
 * Opens metadata search through the shared ExplorerActions instance.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.ExplorerActions;

public class SearchMetadataHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        ExplorerActions.instance.openMetadataSearch();
    }
}
