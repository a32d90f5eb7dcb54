/*
 * Opens a REST explorer editor with an empty NullEditorInput, after checking the license limit on
 * REST explorers.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.license.check.LicenseGuard;

import org.eclipse.ui.internal.part.NullEditorInput;

public class NewRestExplorerHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireRestExplorersWithinLimit();
        
        UiUtils.prepareEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");
        UiUtils.prepareEditor("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor");
        // The three editor ids prepared here are the same ones the query editor handler prepares;
        // here the REST explorer comes last and opens through openEditor.
        UiUtils.prepareEditor("com.raldefen.realfire.ui.editor.restexp.RestExplorer");

        UiUtils.openEditor("com.raldefen.realfire.ui.editor.restexp.RestExplorer", new NullEditorInput());
    }
}
