package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.formula.PlaygroundEditorInput;

public class OpenFormulaPlaygroundHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        // Each run passes a new PlaygroundEditorInput. No license check is made here.
        UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new PlaygroundEditorInput());
    }

}
