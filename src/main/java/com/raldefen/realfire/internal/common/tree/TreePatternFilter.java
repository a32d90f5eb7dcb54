/*
 * Decides which tree elements remain visible for a text pattern. Elements that fail the options'
 * filter predicate are matched on their label alone, and all others go through the inherited
 * pattern check. The label text is taken from the label provider, then the text function, then
 * UILabelProvider, then toString.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.PatternBackgroundFilter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.Viewer;

public class TreePatternFilter<T> extends PatternBackgroundFilter {
    private String pattern;
    private TreeOptions<T> options;

    public TreePatternFilter(TreeOptions<T> options) {
        this.options = options;
    }

    @Override
    public void setPattern(String string) {
        // A blank pattern is stored as "". StringUtils.containsIgnoreCase(text, "") is true, so a
        // blank pattern matches every non-null label. The superclass still gets the original
        // string.
        pattern = Dtils.isBlank(string) ? "" : string.toLowerCase();
        super.setPattern(string);
    }

    @Override
    public boolean isElementVisible(Viewer viewer, Object element) {
        // Elements rejected by the filter predicate are matched on their label text only
        if (options.getFilterPredicate() != null && !(Boolean) options.getFilterPredicate().apply(element)) {
            return matchesText(element);
        }
        // Elements that pass the predicate, or any element when there is no predicate, are decided
        // by the superclass.
        return super.isElementVisible(viewer, element);
    }

    private String getLabelText(Object element) {
        // Uses the same order TreeTableComposite gives its labels: a set label provider comes
        // first, and otherwise TreeLabelProvider prefers the text function.
        if (options.getLabelProvider() != null) {
            return options.getLabelProvider().getText(element);
        }
        if (options.getTextFunction() != null) {
            // The element is cast to T without a check. A null result from the function makes the
            // element not match.
            return options.getTextFunction().apply((T)element);
        }
        if (element instanceof UILabelProvider) {
            return ((UILabelProvider) element).getUILabel();
        }
        return element == null ? "" : element.toString();
    }

    private boolean matchesText(Object object) {
        String text = getLabelText(object);
        boolean visible = false;
        // A null label never matches, whatever the pattern.
        if (text != null) {
            visible = StringUtils.containsIgnoreCase(text, pattern);
        }
        return visible;
    }

    @Override
    protected boolean isLeafMatch(Viewer viewer, Object element) {
        return matchesText(element);
    }
}
