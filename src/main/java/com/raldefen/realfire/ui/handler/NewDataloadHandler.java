/*
 * When invoked, starts a new data load through the data load service.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.dataload.DataloadService;

public class NewDataloadHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        DataloadService.instance.newDataload();
    }

}
