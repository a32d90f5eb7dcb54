/*
 * Builds a SourceEditor with fixed flag values and passes the title through to it.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.swt.widgets.Composite;

public class LabelledPanel extends SourceEditor {
    public LabelledPanel(Composite parent, String title) {
        super(parent, true, true, false, true, title);
    }

}
