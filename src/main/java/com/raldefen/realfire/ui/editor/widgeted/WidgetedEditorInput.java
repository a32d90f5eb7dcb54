/*
 * Base input for WidgetedEditor. Subclasses supply the control through createWidget and may
 * override the image, save, dirty, focus and dispose hooks, whose defaults do nothing or return
 * fixed values. The editor installs a title callback that a subclass can call to rename its tab.
 */
package com.raldefen.realfire.ui.editor.widgeted;

import com.raldefen.realfire.internal.common.AbstractEditorInput;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class WidgetedEditorInput extends AbstractEditorInput {

    /**
     * Starts as a no-op, so calling it before the editor installs a real callback does nothing.
     */
    protected Consumer<String> titleCallback = (val) -> {
    };

    public abstract Control createWidget(Composite parent);

    public Image getImage() {
        return null;
    }

    public void save(IProgressMonitor monitor) {
    }

    public boolean isDirty() {
        return false;
    }

    public Consumer<String> getTitleCallback() {
        return titleCallback;
    }

    public WidgetedEditorInput setTitleCallback(Consumer<String> titleCallback) {
        this.titleCallback = titleCallback;
        return this;
    }

    public boolean setFocus() {
        return true;
    }

    /**
     * WidgetedEditor.dispose calls this before it disposes the widget.
     */
    public void preDispose() {

    }
}
