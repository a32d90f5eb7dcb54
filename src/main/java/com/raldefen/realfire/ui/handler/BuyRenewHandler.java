/*
 * When the command runs, it opens the buy URL that RealfireUrls supplies.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;

public class BuyRenewHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        UiUtils.openUrl(RealfireUrls.instance.buyUrl());
    }

}
