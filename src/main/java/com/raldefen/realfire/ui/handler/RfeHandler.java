/*
 * Base class for the command handlers: it wraps the workbench event in an RfeExecutionEvent and
 * runs the subclass's execute through UiUtils.runSafely. The workbench call always gets null back.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public abstract class RfeHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) {
        UiUtils.runSafely((CheckedRunnable) () -> {
            execute(new RfeExecutionEvent(event));
        });
        return null;
    }

    /**
     * Subclasses put their command logic here.
     */
    abstract public void execute(RfeExecutionEvent event);
}
