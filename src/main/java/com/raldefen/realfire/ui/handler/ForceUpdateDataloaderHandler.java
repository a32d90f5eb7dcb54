/*
 * When invoked, asks the data load service to reset its dataloader jars.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.dataload.DataloadService;

public class ForceUpdateDataloaderHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        DataloadService.instance.resetDataloaderJars();
    }

}
