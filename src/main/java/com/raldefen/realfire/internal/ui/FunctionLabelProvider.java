/*
 * Builds a JFace column label provider from up to four functions, one each for text, image,
 * foreground and background. Any of them may be null, in which case the matching default is used.
 * Results are cast to the expected SWT type, so a function that returns the wrong type fails with
 * ClassCastException at render time.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

class FunctionLabelProvider extends ColumnLabelProvider {
    private final Function textFunction;
    private final Function imageFunction;
    private final Function foregroundFunction;
    private final Function backgroundFunction;

    FunctionLabelProvider(Function textFunction,
                          Function imageFunction,
                          Function foregroundFunction,
                          Function backgroundFunction) {
        this.textFunction = textFunction;
        this.imageFunction = imageFunction;
        this.foregroundFunction = foregroundFunction;
        this.backgroundFunction = backgroundFunction;
    }

    @Override
    public String getText(Object element) {
        // Without a text function the element's own toString is shown, and a null element becomes
        // an empty string.
        if (textFunction == null) {
            return element == null ? "" : element.toString();
        }
        Object text = textFunction.apply(element);
        // A null function result also shows as empty rather than as the word null.
        return text == null ? "" : String.valueOf(text);
    }

    @Override
    public Image getImage(Object element) {
        if (imageFunction != null) {
            return (Image) imageFunction.apply(element);
        }
        // Returning null means no image is drawn; the colour methods below likewise fall back to
        // null.
        return null;
    }

    @Override
    public Color getForeground(Object element) {
        if (foregroundFunction != null) {
            return (Color) foregroundFunction.apply(element);
        }
        return null;
    }

    @Override
    public Color getBackground(Object element) {
        if (backgroundFunction != null) {
            return (Color) backgroundFunction.apply(element);
        }
        return null;
    }
}
