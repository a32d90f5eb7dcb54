/*
 * Abstract editor base that registers each concrete subclass with the error logger when it is
 * built, and offers empty hooks for activation and closing.
 */
package com.raldefen.realfire.ui;

import com.raldefen.realfire.internal.logging.AppLogger;

import org.eclipse.ui.part.EditorPart;

public abstract class RfeEditorPart extends EditorPart {
    public RfeEditorPart() {
        AppLogger.ErrorLogger.register(this.getClass());
    }

    protected void partActivated() {}
    
    protected void partClosed() {}
}
