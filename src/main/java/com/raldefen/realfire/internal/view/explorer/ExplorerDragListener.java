/*
 * Turns an explorer tree selection into plain text for drag and drop. dragStart vetoes the drag
 * when nothing is selected. dragSetData fills the event with the selected nodes' names joined by
 * ", ". Fields and objects give their qualified names, and any other node gives its label text.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;

public class ExplorerDragListener implements DragSourceListener {

    private TreeViewer viewer;

    public ExplorerDragListener(TreeViewer viewer) {
        super();
        this.viewer = viewer;
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        List selectedElements = UiUtils.getSelectedElements(viewer);
        if (!selectedElements.isEmpty()) {
            // Only text transfers are filled in; for any other data type, event.data is left
            // unset.
            if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
                List strList = new ArrayList();
                for (Object ele : selectedElements) {
                    if (ele instanceof ExplorerField) {
                        strList.add(((ExplorerField) ele).getQualifiedName());
                    } else if (ele instanceof ExplorerObject) {
                        strList.add(((ExplorerObject) ele).getQualifiedName());
                    } else {
                        // Every other element is cast to ExplorerBase, so a selected element of
                        // another class would throw a ClassCastException.
                        strList.add(((ExplorerBase) ele).getLabel().toString());
                    }
                }
                // For example, two nodes named a and b give the text "a, b".
                event.data = Dtils.join(strList, ", ");
                System.out.println("Event data is " + event.data);
            }
        }
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        List selectedElements = UiUtils.getSelectedElements(viewer);
        if (selectedElements != null && !selectedElements.isEmpty()) {
        } else {
            // Setting doit to false cancels the drag before any data is asked for.
            event.doit = false;
        }
    }

}
