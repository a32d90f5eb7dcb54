/*
 * Generic editor that shows a single control, built either by a function passed to the constructor
 * or by a WidgetedEditorInput. init only records the input. createPartControl then takes the
 * title, tooltip and image from the input, hands it a callback that renames the part, and asks it
 * to create the widget. Focus and disposal are passed on to that widget, and saving is handed to
 * the input.
 */
package com.raldefen.realfire.ui.editor.widgeted;

import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.RfeEditorPart;

import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;

public class WidgetedEditor extends RfeEditorPart {

    public static final String ID = "com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor";

    private IEditorInput input;
    /**
     * Set only when createPartControl takes the input path; it stays null when a control creator
     * is used or the input type is not supported.
     */
    private WidgetedEditorInput winput;
    private Control widget;
    private Function<Composite, Composite> controlCreator;

    public WidgetedEditor() {
    }

    public WidgetedEditor(Function<Composite, Composite> controlCreator) {
        this.controlCreator = controlCreator;
    }

    @Override
    public void createPartControl(Composite parent) {
        DisposableComposite composite = new DisposableComposite(parent, SWT.NONE);

        // A control creator takes priority; the input is then not used to build the content or the
        // title.
        if (controlCreator == null) {
            if (!(input instanceof WidgetedEditorInput)) {
                // An unsupported input shows a message panel instead of throwing, and widget stays
                // null.
                new TitledPanel(composite, "Widgeted Editor expects Input of type WidgetedEditorInput!");
                return;
            }

            winput = (WidgetedEditorInput) input;
            setPartName(winput.getName());
            setTitleToolTip(winput.getToolTipText());
            setTitleImage(winput.getImage());
            // Lets the input rename the editor tab at any later time.
            winput.setTitleCallback(title -> setPartName(title));
            widget = winput.createWidget(composite);
        } else {
            widget = controlCreator.apply(composite);
        }
    }

    @Override
    public void setFocus() {
        UiUtils.setFocusQuietly(widget);
    }

    @Override
    public void dispose() {
        // preDispose runs before the widget is disposed, so the input can still reach its control.
        if (winput != null) {
            winput.preDispose();
        }
        UiUtils.disposeControl(widget);
        super.dispose();
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        this.input = input;

        super.setInput(input);
        super.setSite(site);
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        winput.save(monitor);
    }

    @Override
    public void doSaveAs() {
        // no-op
    }
}
