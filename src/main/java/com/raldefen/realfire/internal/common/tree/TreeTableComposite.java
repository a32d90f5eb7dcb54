/*
 * Builds a JFace tree viewer inside this composite, configured entirely from a TreeOptions object.
 * The constructor picks a viewer type and SWT style in createViewer, then configure attaches the
 * content and label providers, the context menu and the mouse, selection and key listeners. The
 * options field is package-visible so that TreeKeyListener, TreeLabelProvider and
 * TreeSelectionListener can read handlers from it when events arrive. The context menu is rebuilt
 * on every show: first the options' menu handler fills it, then ContextMenuPopulator adds entries
 * for the selection. Data goes in through setInput or setItems, which both set the viewer input,
 * and the selection comes out through getSelectedItems and getSelectedItem.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.FilterableTree;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class TreeTableComposite<T> extends DisposableComposite {
    /**
     * Package-private because the listener and provider classes in this package read it directly.
     */
    TreeOptions<T> options;
    private TreeViewer viewer;
    private Tree tree;


    public TreeTableComposite(Composite composite, TreeOptions<T> options) {
        super(composite);
        this.options = options;
        // The viewer has to exist before configure runs, because configure uses both viewer and
        // tree.
        init(this);
    }

    private void init(Composite composite) {
        createViewer(composite);
        configure();
    }

    private void createViewer(Composite composite) {
        // Example: with checkable false and virtual false, the style is FULL_SELECTION | BORDER |
        // MULTI.
        int style = SWT.FULL_SELECTION | SWT.BORDER;
        if (!options.getCheckable()) {
            style |= SWT.MULTI;
        }
        if (options.getVirtual()) {
            style |= SWT.VIRTUAL;
        }
        // The filter is created before the viewer because the FilterableTree branch needs it as a
        // constructor argument. Every branch then gives it the tree through setTree.
        TreePatternFilter<T> filter = createFilter();
        // checkboxTree is checked before customViewer, so if both are set the result is a plain
        // CheckboxTreeViewer.
        if (options.getCheckboxTree()) {
            viewer = new CheckboxTreeViewer(composite, style);
        } else if (options.getCustomViewer()) {
            viewer = new FilterableTree(composite, options, style, filter, true).getViewer();
        } else {
            viewer = new TreeViewer(composite, style);
        }
        ColumnViewerToolTipSupport.enableFor(viewer);
        tree = viewer.getTree();
        filter.setTree(tree);
        // Layout data is set on the viewer's Tree control, not on this composite.
        tree.setLayoutData(UiUtils.createFillGridData());
    }

    private TreePatternFilter<T> createFilter() {
        return new TreePatternFilter<>(options);
    }

    private void configure() {
        // With hash lookup on, JFace maps elements to items by equals and hashCode, so elements
        // must keep these stable while shown.
        viewer.setUseHashlookup(true);
        tree.setLinesVisible(true);
        tree.setHeaderVisible(options.getHeaderVisible());
        tree.setFont(UiUtils.getGridFont());
        // Runs after the viewer and style are already built, so a virtual option makes
        // construction fail with that exception.
        if (options.getVirtual()) {
            throw new UnsupportedOperationException("Virtual tree not supported");
        }
        if (options.getContentProvider() != null) {
            viewer.setContentProvider(options.getContentProvider());
        } else {
            viewer.setContentProvider(new TreeContentProvider(this));
        }
        if (options.getLabelProvider() != null) {
            viewer.setLabelProvider(options.getLabelProvider());
        } else {
            viewer.setLabelProvider(new TreeLabelProvider(this));
        }
        // Wraps the optional menu handler as a menu listener. A null handler leaves only the
        // populator's entries.
        addContextMenu(m -> {
            if (options.getMenuHandler() != null) {
                options.getMenuHandler().accept(new MenuBuilder(m));
            }
        });
        tree.addMouseListener(UiUtils.createMouseAdapter(e -> {
            // The handler is skipped on an empty selection. The selection is read once for the
            // check and again for the call.
            if (options.getSelectionHandler() != null && !getSelectedItems().isEmpty()) {
                options.getSelectionHandler().accept(getSelectedItems());
            }
        }));
        // Selection events go to the activate handler, and key presses go to the selection handler
        // on Enter.
        tree.addSelectionListener(new TreeSelectionListener(this));
        tree.addKeyListener(new TreeKeyListener(this));
    }

    public List<T> getSelectedItems() {
        // The viewer is cast to ISelectionProvider, and the list is returned as List<T> without
        // checking element types.
        return UiUtils.getSelectedElements((ISelectionProvider) viewer);
    }

    public T getSelectedItem() {
        return (T) UiUtils.getSelectedElement((ISelectionProvider) viewer);
    }

    private void addContextMenu(IMenuListener menuListener) {
        // This Point is shared with TreeMouseListener, which overwrites it on each mouse-down, and
        // it is passed on to fillContextMenu.
        Point point = new Point(0, 0);
        viewer.getControl().addMouseListener(new TreeMouseListener(this, point));
        MenuManager menuManager = new MenuManager();
        // The menu is emptied before each show, so the menu listener rebuilds its items every
        // time.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(manager -> {
            fillContextMenu(menuListener, point,manager);
        });
        viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
    }

    private void fillContextMenu(IMenuListener menuListener, Point point, IMenuManager manager) {
        try {
            if (menuListener != null) {
                // The caller's listener adds its items first, then ContextMenuPopulator gets the
                // first selected item (null if none) and the whole selection.
                menuListener.menuAboutToShow(manager);
            }
            MenuBuilder menuBuilder = new MenuBuilder(manager);
            List<T> items = getSelectedItems();
            ContextMenuPopulator.populate(null, menuBuilder, Dtils.firstOrNull(items), (List) items);
        } catch (Exception e) {
            // Any failure is reported through UiUtils.handleError, and the exception is not passed
            // on to the menu manager.
            UiUtils.handleError("Exception while showing menu for table " + options.getTitle() + ". Error: " + e.toString(), e);
        }
    }

    public void setInput(Object input) {
        viewer.setInput(input);
    }

    public void refreshItem(T item) {
        // The true flag also updates the labels of the item and of the elements below it.
        viewer.refresh(item, true);
    }

    public void expandToLevel(int level) {
        viewer.expandToLevel(level);
    }

    public TreeViewer getViewer2() {
        return viewer;
    }

    public boolean hasSelection() {
        // Reads the selection again on each call, and the result is not stored.
        return !UiUtils.getSelectedElements((ISelectionProvider) viewer).isEmpty();
    }

    public void setItems(List<T> items) {
        // Same effect as setInput, with the input restricted to a list of T.
        viewer.setInput(items);
    }
}
