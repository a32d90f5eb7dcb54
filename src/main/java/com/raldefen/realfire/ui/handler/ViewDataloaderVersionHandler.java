/*
 * Shows the dataloader version through DataloadService.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.dataload.DataloadService;

public class ViewDataloaderVersionHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        DataloadService.instance.showDataloaderVersion();
    }
}
