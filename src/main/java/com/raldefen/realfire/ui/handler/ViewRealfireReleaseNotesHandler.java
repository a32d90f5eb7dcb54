/*
 * Opens the release notes URL from RealfireUrls in the widgeted editor, using an external browser
 * input titled "Release Notes".
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.browser.ExternalBrowserEditorInput;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;

public class ViewRealfireReleaseNotesHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new ExternalBrowserEditorInput("Release Notes", RealfireUrls.instance.releaseNotesUrl()));
    }
}
