/*
 * Opens the Json2ApexGeneratorDialog on the current shell. The event is ignored and no license
 * check is made.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.json.apex.Json2ApexGeneratorDialog;

public class OpenJson2ApexGeneratorHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        new Json2ApexGeneratorDialog(UiUtils.getShell()).open();
    }
}
