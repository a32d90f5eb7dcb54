/*
 * Supplies tree row text and images from the owner's options. For text, it falls back to the
 * element's own label.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class TreeLabelProvider extends LabelProvider {
    final TreeTableComposite owner;

    TreeLabelProvider(TreeTableComposite owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        // The text function takes priority over UILabelProvider. String.valueOf turns a null
        // result into the text "null".
        if (owner.options.getTextFunction() != null) {
            return String.valueOf(owner.options.getTextFunction().apply(element));
        }
        if (element instanceof UILabelProvider) {
            return ((UILabelProvider) element).getUILabel();
        }
        // A null element shows as an empty string.
        return element == null ? "" : element.toString();
    }

    @Override
    public Image getImage(Object element) {
        if (owner.options.getImageFunction() != null) {
            // The image function's result is used as a key for UIResources.getImage. With no image
            // function, rows show no image.
            return UIResources.getImage((String) owner.options.getImageFunction().apply(element));
        }
        return null;
    }
}
