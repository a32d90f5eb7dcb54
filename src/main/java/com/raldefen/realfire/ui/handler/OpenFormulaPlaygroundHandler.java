package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.workbench.UiActions;
import com.raldefen.realfire.internal.formula.FormulaPlaygroundInput;

public class OpenFormulaPlaygroundHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        // Each run passes a new FormulaPlaygroundInput. No license check is made here.
        UiActions.INSTANCE.openFormulaPlayground(new FormulaPlaygroundInput());
    }

}
