/*
 * Holds the settings that TreeTableComposite, its listeners and TreePatternFilter read when
 * building and running a tree. Setters return this, so options can be chained, for example new
 * TreeOptions<>().setTextFunction(f).setSelectionHandler(h). The filter predicate that
 * TreePatternFilter reads comes from the inherited FilterSettings. Fields left unset keep their
 * defaults, false or null, and each reader checks for null before calling a handler or provider.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.realfire.internal.common.FilterSettings;
import com.raldefen.realfire.internal.common.MenuBuilder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

public class TreeOptions<T> extends FilterSettings {
    /**
     * When true, TreeTableComposite leaves out SWT.MULTI, so only one row can be selected.
     */
    private boolean checkable;
    /**
     * When true, TreeTableComposite adds SWT.VIRTUAL to the style and then throws
     * UnsupportedOperationException in configure.
     */
    private boolean virtual;
    /**
     * Chooses a CheckboxTreeViewer. It is checked before customViewer and wins over it.
     */
    private boolean checkboxTree;
    /**
     * Chooses the viewer of a FilterableTree, which is given the TreePatternFilter.
     */
    private boolean customViewer;
    private boolean headerVisible;
    /**
     * Called each time the context menu is about to show, with a MenuBuilder around the freshly
     * emptied menu.
     */
    private Consumer<MenuBuilder> menuHandler;
    /**
     * Called on Enter and from the tree's mouse adapter, in the second case only when the
     * selection is not empty.
     */
    private Consumer<List<T>> selectionHandler;
    /**
     * When null, TreeTableComposite falls back to TreeContentProvider.
     */
    private ITreeContentProvider contentProvider;
    /**
     * When set, it replaces TreeLabelProvider and is also the first source of filter text.
     */
    private ILabelProvider labelProvider;
    private Function<T, String> textFunction;
    /**
     * Returns an image key, not an image.
     */
    private Function<T, String> imageFunction;
    /**
     * Called on every SWT selection event with the current selection.
     */
    private Consumer<List<T>> activateHandler;
    /**
     * Used only in the error message when building the context menu fails.
     */
    private String title;

    public boolean getCheckable() {
        return checkable;
    }

    public boolean getVirtual() {
        return virtual;
    }
    public boolean getCheckboxTree() {
        return checkboxTree;
    }

    public boolean getCustomViewer() {
        return customViewer;
    }

    public TreeOptions<T> setCustomViewer(boolean customViewer) {
        this.customViewer = customViewer;
        return this;
    }

    public boolean getHeaderVisible() {
        return headerVisible;
    }

    public Consumer<MenuBuilder> getMenuHandler() {
        return menuHandler;
    }

    public TreeOptions<T> setMenuHandler(Consumer<MenuBuilder> menuHandler) {
        this.menuHandler = menuHandler;
        return this;
    }

    public Consumer<List<T>> getSelectionHandler() {
        return selectionHandler;
    }

    public TreeOptions<T> setSelectionHandler(Consumer<List<T>> selectionHandler) {
        this.selectionHandler = selectionHandler;
        return this;
    }

    public ITreeContentProvider getContentProvider() {
        return contentProvider;
    }

    public TreeOptions<T> setContentProvider(ITreeContentProvider contentProvider) {
        this.contentProvider = contentProvider;
        return this;
    }

    public Consumer<List<T>> getActivateHandler() {
        return activateHandler;
    }

    public String getTitle() {
        return title;
    }

    public ILabelProvider getLabelProvider() {
        return labelProvider;
    }

    public TreeOptions<T> setLabelProvider(ILabelProvider labelProvider) {
        this.labelProvider = labelProvider;
        return this;
    }

    public Function<T, String> getTextFunction() {
        return textFunction;
    }

    public TreeOptions<T> setTextFunction(Function<T, String> textFunction) {
        this.textFunction = textFunction;
        return this;
    }

    public Function<T, String> getImageFunction() {
        return imageFunction;
    }

    public TreeOptions<T> setImageFunction(Function<T, String> imageFunction) {
        this.imageFunction = imageFunction;
        return this;
    }
}
