/*
 * Runs the license guard's search-fields check, then opens the search-fields editor on a new
 * input.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.searchfields.SearchFieldsEditorInput;

public class SearchSchemaHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireSearchFields();
        UiUtils.openEditor2("com.raldefen.ui.editor.searchfields.SearchFieldsEditor", new SearchFieldsEditorInput());
    }
}
