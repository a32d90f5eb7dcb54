/*
 * Lets the user pick objects to add to a data copy step. The left table lists source objects that
 * are creatable, updateable and lookupable; selecting one builds a checkbox tree of its child
 * objects with DataCopyTreeBuilder behind a progress indicator and shows it on the right. Check
 * handlers keep the tree consistent: the root stays checked, checking a node checks its ancestors,
 * and unchecking a node unchecks its descendants. On OK the checked names, or the selected table
 * object when nothing is checked, become the result read through getSelectedObjects.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.model.DataCopyTreeObject;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.model.DataCopyUIContext;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DataCopyObjectDialog extends BaseDialog {
    /**
     * Root of the last built tree. Check state is kept both in the viewer and in each node's own
     * flag; collectChecked reads the nodes' flags.
     */
    private DataCopyTreeObject rootObject;
    private CheckboxTreeViewer treeViewer;
    private Composite treeComposite;
    private DataCopyUIContext context;
    private DatatableViewer<SobjectSummary> objectTable;
    private SobjectSummary selectedObject;
    /**
     * The result list, filled only in okPressed.
     */
    private List<String> selectedObjects = new ArrayList<>();
    /**
     * Lets only one hierarchy build run at a time.
     */
    private AtomicBoolean buildInProgress = new AtomicBoolean();
    private DatatableViewer<DataCopyTreeObject> hierarchyTable;

    public DataCopyObjectDialog(Shell parentShell, DataCopyUIContext context) {
        super(parentShell, DataCopyObjectDialog.class.getSimpleName(), true);
        this.context = context;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite outerComp = (Composite) super.createDialogArea(parent);
        treeComposite = new MarginDisposableComposite(outerComp);
        GridSashForm sashComp = new GridSashForm(treeComposite, SWT.HORIZONTAL);
        createObjectTable(sashComp);
        createHierarchyTable(sashComp);
        sashComp.setWeights(new int[]{1, 1});

        objectTable.setItems(getCreatableObjects());
        setTitle(context.getStep().getType().getLabel() + " Add Objects");

        setMessage("Select an object from the list, and then select its hierarchy from the right");
        return outerComp;
    }

    /**
     * Lists source objects that are creatable, updateable and of a lookupable type, taken from the
     * connection's object list.
     */
    public List<SobjectSummary> getCreatableObjects() {
        return context.getSourceConn().getSobjectsList(false).getSobjects().stream()
                .filter(obj -> obj.isCreateable() && obj.isUpdateable() && obj.getObjectType().isLookupable())
                .collect(Collectors.toList());

    }

    private void createObjectTable(Composite sashComp) {
        DatatableConfig<SobjectSummary> tableConfig = new DatatableConfig<>();
        tableConfig.setResizable(true);
        tableConfig.setWrapText(true);
        tableConfig.setAutoSize(false);
        tableConfig.setSortEnabled(false);
        tableConfig.setAfterRowsListener((List<SobjectSummary> sel) -> {
            onObjectSelected();
        });
        tableConfig.addColumnWithImage("Object", ColumnType.text, 500, obj -> obj.getUILabel(), obj -> UIResources.getImage("object_standard.png"));
        objectTable = new DatatableViewer<>(sashComp, tableConfig);
    }

    private void onObjectSelected() {
        // A listener call with no selected row keeps the previous object and tree.
        if (objectTable.getSelectedItem() == null) {
            return;
        }
        selectedObject = objectTable.getSelectedItem();
        buildHierarchy();
    }

    private void createHierarchyTable(Composite sashComp) {
        DatatableConfig<DataCopyTreeObject> tableConfig = new DatatableConfig<>();
        tableConfig.setResizable(true);
        tableConfig.setFilterable(true);
        tableConfig.setSortEnabled(false);
        tableConfig.setWrapText(true);
        tableConfig.setHierarchical(true);
        tableConfig.setExpandChildren(true);
        tableConfig.setAutoSize(false);
        tableConfig.setContextMenuHandler(null);

        tableConfig.addColumnWithImage("Source Object", ColumnType.text, 500,
                obj -> context.getSrcDisplayLabel(obj.getSobject()), obj -> UIResources.getImage("object_standard.png"));

        hierarchyTable = new DatatableViewer<>(sashComp, tableConfig);
        // The check handlers below need the table's viewer to be a CheckboxTreeViewer.
        treeViewer = (CheckboxTreeViewer) hierarchyTable.getViewer3();
        treeViewer.addCheckStateListener(this::onCheckStateChanged);
    }

    private void onCheckStateChanged(CheckStateChangedEvent ev) {
        DataCopyTreeObject item = (DataCopyTreeObject) ev.getElement();
        item.setChecked(ev.getChecked());
        // The root cannot be unchecked: it is checked again in both the viewer and the model.
        if((item.getParent() == null) && !ev.getChecked()) {
            treeViewer.setChecked(item, true);
            item.setChecked(true);
            return;
        }

        if(ev.getChecked()) {
            checkParents(item);
        }
        if(!ev.getChecked()) {
            uncheckChildren(item);
        }
    }

    /**
     * Unchecks every descendant, depth first, in the viewer and the model.
     */
    private void uncheckChildren(DataCopyTreeObject item) {
        for (DataCopyTreeObject child : item.getChildren()) {
            treeViewer.setChecked(child, false);
            child.setChecked(false);
            uncheckChildren(child);
        }
    }

    /**
     * Checks every ancestor up to the root, in the model and the viewer.
     */
    private void checkParents(DataCopyTreeObject item) {
        if(item.getParent() == null) {
            return;
        }
        item.getParent().setChecked(true);
        treeViewer.setChecked(item.getParent(), true);
        checkParents(item.getParent());
    }

    private void buildHierarchy() {
        // A selection made while a build is running is dropped, and the tree keeps the earlier
        // result.
        if (!buildInProgress.compareAndSet(false, true)) {
            return; // already building
        }
        UiUtils.runWithProgress(treeComposite, "Building Object Hierarchy...", monitor -> {
            try {
                DataCopyTreeBuilder builder = new DataCopyTreeBuilder();
                rootObject =
                        builder.buildTree(context.getSourceConn(), selectedObject, false, monitor);
                // The root is checked in the model so that collectChecked includes it.
                rootObject.setChecked(true);
                // The viewer is only updated on the UI thread; the finally block clears the flag
                // even when the build throws.
                UiUtils.runOnUiThread(() -> populateHierarchy());
            } finally {
                buildInProgress.set(false);
            }
        });
    }

    private void populateHierarchy() {
        // The dialog may have been closed before the build finished.
        if (UiUtils.isDisposedOrNull(treeViewer)) {
            return;
        }
        treeViewer.setInput(Dtils.listOf(rootObject));
        treeViewer.expandToLevel(3);
        // Only the root starts checked in the viewer, matching the model.
        treeViewer.setCheckedElements(Dtils.listOf(rootObject).toArray());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(800, 600);
    }

    @Override
    protected void okPressed() {
        if (!validateSelection()) {
            return;
        }
        // When no tree item is checked, the selected table object is the whole result;
        // validateSelection ensures one of the two exists.
        if (treeViewer.getCheckedElements().length == 0) {
            selectedObjects = Dtils.listOf(objectTable.getSelectedItem().getName());
        } else {
            collectChecked(rootObject);
            // Sorted and with duplicates removed, so [Contact, Account, Contact] becomes [Account,
            // Contact].
            selectedObjects = selectedObjects.stream().sorted().distinct().collect(Collectors.toList());
        }
        super.okPressed();
    }

    /**
     * Walks the tree depth first and appends every node whose own checked flag is set.
     */
    private void collectChecked(DataCopyTreeObject obj) {
        if(obj.isChecked()) {
            selectedObjects.add(obj.getSobject());
        }
        for (DataCopyTreeObject child : obj.getChildren()) {
            collectChecked(child);
        }
    }

    public List<String> getSelectedObjects() {
        return selectedObjects;
    }

    private boolean validateSelection() {
        // Fails only when nothing is checked and no table row is selected.
        if (treeViewer.getCheckedElements().length == 0 && objectTable.getSelectedItem() == null) {
            setErrorMessage("Please select top object and optionally its related objects");
            return false;
        }
        return true;
    }
}
