/*
 * Edits the list of objects in a data copy step's config through a dialog, with an object table on
 * the left and a DataCopyObjectEditor on the right. Both sides read and change objectsBySource,
 * the map from source object name to its DataCopyObject. Adding objects through
 * DataCopyObjectDialog, adding parents from the editor and deleting rows each change that map and
 * then call refreshTable, which rebuilds the table from the map sorted by source name. Toolbar
 * refresh items ask the source or target connection for object details or record counts of the
 * selected rows. On OK, the editor's pending edits are saved first, then every object is
 * validated, and only after that is the sorted list written into config and config set on the
 * step.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConfig;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConsts;
import com.raldefen.dataloader.common.model.datacopy.DataCopyGraph;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.model.DataCopyUIContext;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DataCopyDialog extends BaseDialog {
    private DataloadStep step;
    private DatatableViewer<DataCopyObject> objectTable;
    /**
     * Working config. Its object list is replaced and it is set on the step only in okPressed,
     * after validation passes.
     */
    private DataCopyConfig config;
    private DataCopyObjectEditor objectEditor;
    /**
     * Holds the step and the source connection, plus a target connection that is looked up only
     * for data copy steps and is otherwise null.
     */
    private DataCopyUIContext context;
    /**
     * The dialog's own list of objects, keyed by source object name. The table only shows a sorted
     * list built from its values, so any change must go through this map and then refreshTable.
     */
    private Map<String, DataCopyObject> objectsBySource = Dtils.newMapIgnoreCase();
    private ActionToolBar toolbar;

    public DataCopyDialog(Shell parentShell, DataloadStep step) {
        super(parentShell, DataCopyDialog.class.getSimpleName(), true);
        this.step = step;

        /* Prepare the Data Copy context. */
        this.context = new DataCopyUIContext(step, ConnectionService.instance.getConnectionByName(step.getInput().getUrlObj().getName()),
                step.getType().isDataCopy() ? ConnectionService.instance.getConnectionByName(step.getOutput().getUrlObj().getName()) : null);
        this.config = step.getDatacopy_config() == null ? new DataCopyConfig() :
                JsonMapper.INSTANCE.deepClone(step.getDatacopy_config());
        // Must run after config is set, because it loads config's objects into objectsBySource.
        applyConfigDefaults();
    }

    private void applyConfigDefaults() {
        // Gives the step a config if it has none, then loads the working config's objects. A later
        // object whose name differs only in case replaces the earlier one.
        this.step.setDatacopy_config(Dtils.firstNotNull(step.getDatacopy_config(), new DataCopyConfig()));
        this.config.getObjects().forEach(obj -> objectsBySource.put(obj.getSource_sobject(), obj));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite outerComp = (Composite) super.createDialogArea(parent);
        MarginDisposableComposite comp = new MarginDisposableComposite(outerComp);
        // The toolbar is created before the table because the table's message sink writes to
        // toolbar's status label.
        createToolbar(comp);

        GridSashForm sashComp = new GridSashForm(comp, SWT.HORIZONTAL);
        sashComp.setSashWidth(5);
        createObjectTable(sashComp);
        createObjectEditor(sashComp);
        // The table gets three parts of the width and the editor two.
        sashComp.setWeights(new int[]{3, 2});
        setTitle(step.getType().getUILabel() + " Config - " + Dtils.firstNotBlank(step.getName(), "<no step name>"));
        // Shows the objects loaded from the config in the constructor.
        refreshTable();
        return outerComp;
    }

    private void createObjectEditor(Composite sashComp) {
        // The callback lets the editor add the current object's parent objects to this dialog's
        // list.
        objectEditor = new DataCopyObjectEditor(sashComp, context, this, obj -> addParentObjects(obj), step.getType().isDataCopy());
    }

    /**
     * For each parent name not yet in the map, adds a new object built by the context; entries
     * already present keep their settings. For example, parents [Account, User] with Account
     * already listed add only User.
     */
    private void addParentObjects(DataCopyObject parent) {
        for (String parentObj : parent.getParent_objects()) {
            if(!objectsBySource.containsKey(parentObj)) {
                DataCopyObject added = context.createDataCopyObject(parentObj);
                objectsBySource.put(parentObj, added);
            }
        }
        refreshTable();
    }

    private void createObjectTable(Composite sashComp) {
        DatatableConfig<DataCopyObject> tableConfig = new DatatableConfig<>();
        tableConfig.setName(this.getClass().getCanonicalName());
        tableConfig.setResizable(false);
        tableConfig.setExpandChildren(true);
        tableConfig.setHierarchical(true);
        tableConfig.setAutoSize(false);
        // Row selection drives the editor through onSelectionChanged.
        tableConfig.setAfterRowsListener((List<DataCopyObject> sel) -> {
            onSelectionChanged(sel);
        });
        tableConfig.setMessageSink(msg -> toolbar.setStatusMessage(msg));

        tableConfig.addColumnWithImage("Source Object", ColumnType.text, 200, obj -> obj.getSource_sobject(),
                obj -> obj.isTopObject() ? UIResources.getImage("object_custom.png") : UIResources.getImage("object_standard.png"));
        tableConfig.addColumn("Target Object", ColumnType.text, 200,
                obj -> obj.getTarget_sobject());
        tableConfig.addColumn("Starting Object", ColumnType.boolean_, 85,
                obj -> obj.isTopObject());
        tableConfig.addColumn("Parent Objects", ColumnType.text, 100,
                obj -> Dtils.toSpacedCsv(obj.getParent_objects()));
        // getRecordCount gives -1 when no count is known; the cell is then left empty instead of
        // showing -1.
        tableConfig.addColumn("Source Records Count", ColumnType.text, 150,
                obj -> context.getSourceConn().getRecordCount(obj.getSource_sobject()) == -1 ? null :
                        context.getSourceConn().getRecordCount(obj.getSource_sobject()));

        tableConfig.addColumn("Target Records Count", ColumnType.text, 150,
                obj -> getTargetRecordCount(obj));
        tableConfig.addColumn("Where", ColumnType.text, 300,
                obj -> obj.getWhere_clause());
        tableConfig.addColumn("Limit", ColumnType.integer, 75,
                obj -> obj.getLimit_clause());
        objectTable = new DatatableViewer<>(sashComp, tableConfig);
    }

    /**
     * Returns null, an empty cell, when the object has no target name, when there is no target
     * connection, or when the target count is -1.
     */
    private Long getTargetRecordCount(DataCopyObject obj) {
        if (Dtils.isBlank(obj.getTarget_sobject()) || context.getTargetConn() == null) {
            return null;
        }
        return context.getTargetConn().getRecordCount(obj.getTarget_sobject()) == -1 ? null :
                context.getTargetConn().getRecordCount(obj.getTarget_sobject());
    }

    private void onSelectionChanged(List<DataCopyObject> sel) {
        // Passes the map's own instance, found by source name, so editor changes land on the
        // object that is later validated and saved. An empty selection clears the editor.
        objectEditor.setObject(sel.isEmpty() ? null : objectsBySource.get(sel.get(0).getSource_sobject()));
    }

    private void createToolbar(Composite comp) {
        toolbar = new ActionToolBar(comp);
        toolbar.addRefreshItem(add -> {
            add.addItem("Source Object Details", () -> fetchDetails(true));
            // Target items are offered only for data copy steps, the only case where the context
            // has a target connection.
            if(step.getType().isDataCopy()) {
                add.addItem("Target Object Details", () -> fetchDetails(false));
            }
            add.addSeparator();
            add.addItem("Source Record Count (Approximate)", () -> countRecords(true, false));
            add.addItem("Source Record Count (Accurate)", () -> countRecords(true, true));
            if(step.getType().isDataCopy()) {
                add.addItem("Target Record Count (Approximate)", () -> countRecords(false, false));
                add.addItem("Target Record Count (Accurate)", () -> countRecords(false, true));
            }
        });
        toolbar.addSeparator();
        toolbar.addDataSearch(txt -> objectTable.setFilterText(txt));
        toolbar.addSeparator();
        toolbar.addIconItem("object_standard.png", "Add Objects",
                "Lets you add new root object and its hierarchy", () -> addObjects());
        // The delete item calls removeSelectedObjects.
        toolbar.addDeleteItem(() -> removeSelectedObjects());
        if (step.getType().isDataCopy()) {
            toolbar.addSeparator();
            toolbar.addIconItem("thread_view.gif", "Options",
                    "Edit Options - Let's you edit the Data Copy Options", () -> openOptions());
        }

        toolbar.addSeparator();
        toolbar.addBlankStatusLabel();
    }

    /**
     * Removes only the map entries. Other objects whose parent lists name a removed object keep
     * that name, so validateObjects reports it as a missing parent on OK.
     */
    private void removeSelectedObjects() {
        if(!objectTable.hasSelection()) {
            UiUtils.showStatusError2("Please select items and try again!");
            return;
        }
        objectTable.getSelectedItems().forEach(obj -> objectsBySource.remove(obj.getSource_sobject()));
        refreshTable();
    }


    private void countRecords(boolean isSource, boolean isAccurate) {
        // Collects the source or target names of the selected rows and skips blank ones, so
        // objects with no target name are left out; with no selection the list is empty.
        List<String> sobjects = objectTable.getSelectedItems().stream()
                .map(obj -> isSource ? obj.getSource_sobject() : obj.getTarget_sobject())
                .filter(s -> Dtils.isNotBlank(s))
                .collect(Collectors.toList());
        SalesforceConnection conn = isSource ? context.getSourceConn() : context.getTargetConn();
        conn.refreshRecordCountsAsync(sobjects, isAccurate);
        // The count columns call getRecordCount again when the table redraws.
        objectTable.refreshAll();
    }

    private void fetchDetails(boolean isSource) {
        if (isSource) {
            // On the source side every selected source name is sent; on the target side null
            // target names are dropped and nothing is sent when there is no target connection.
            context.getSourceConn().getObjectDetailsListRefreshing(
                    Dtils.mapValues(objectTable.getSelectedItems(), obj -> obj.getSource_sobject()), true);
        } else {
            if (context.getTargetConn() != null) {
                context.getTargetConn().getObjectDetailsListRefreshing(objectTable.getSelectedItems().stream()
                        .map(obj -> obj.getTarget_sobject())
                        .filter(name -> Objects.nonNull(name))
                        .collect(Collectors.toList()), true);
            }
        }
        objectTable.refreshAll();
    }

    private void openOptions() {
        // Hands the working config's options to the options dialog, not the step's.
        new DataCopyOptionsDialog(UiUtils.getModalShell(), config.getOptions()).open();
    }

    private void addObjects() {
        DataCopyObjectDialog dlg = new DataCopyObjectDialog(UiUtils.getModalShell(), context);
        // A result of 0 from open() means OK; any other result leaves the list unchanged.
        if (!UiUtils.isZero(dlg.open())) {
            return;
        }
        List<DataCopyObject> added = new ArrayList<>();
        dlg.getSelectedObjects().forEach(name -> {
            // Names already in the map are skipped, so only objects that are new here get their
            // parents computed below.
            if (!objectsBySource.containsKey(name)) {
                DataCopyObject newObj = context.createDataCopyObject(name);
                added.add(newObj);
                objectsBySource.put(name, newObj);
            }
        });

        for (DataCopyObject obj : added) {
            // Case-insensitive set, so parent names that differ only in case count once, and the
            // list is sorted.
            Set<String> parents = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            // Uses the source connection's cached details of the new object.
            SobjectDetails details = context.getSourceConn().getCachedObjectDetails(obj.getSource_sobject());
            for (SobjectField field : details.getFields()) {
                if (!field.isTypeReference()) {
                    continue;
                }
                // Only the first referenced type of a reference field is taken as its parent.
                String relName = field.getReferenceTo().get(0);
                if (Dtils.containsIgnoreCase(DataCopyConsts.IGNORED_PARENT_OBJECTS, relName)) {
                    continue;
                }
                // A reference to the object itself is skipped so it never becomes its own parent.
                if (details.getName().equalsIgnoreCase(relName)) {
                    continue;
                }
                // A required reference to an object not in the list adds that object, but the
                // added object is not scanned here. A reference that is not required counts as a
                // parent only if its object is already in the list. Example: a new Contact with a
                // required lookup to Account and an optional one to Campaign, neither listed, adds
                // Account and gets parents [Account].
                if (!objectsBySource.containsKey(relName) && field.isRequired()) {
                    objectsBySource.put(relName, context.createDataCopyObject(relName));
                }
                if (objectsBySource.containsKey(relName)) {
                    parents.add(relName);
                }
            }
            obj.setParent_objects(Dtils.listOf(parents));
        }
        refreshTable();
    }

    private void refreshTable() {
        // Expands all rows after setting them so the hierarchical rows are shown open.
        objectTable.setItems(getSortedObjects());
        objectTable.expandAll();
    }

    private List<DataCopyObject> getSortedObjects() {
        // Sorted by source name; the table, validation and the saved config all use this order.
        return objectsBySource.values().stream()
                .sorted(TypeUtils.compare(obj -> obj.getSource_sobject()))
                .collect(Collectors.toList());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(1200, 600);
    }

    @Override
    protected void okPressed() {
        // Pulls pending editor edits into the current object first so validation sees them.
        objectEditor.saveToObject();
        if (!validateObjects()) {
            // On failure the dialog stays open with the error message set by validation.
            return;
        }
        config.setObjects(getSortedObjects());
        step.setDatacopy_config(config);
        super.okPressed();
    }

    /**
     * Checks objects in source name order and stops at the first problem, shown as the dialog
     * error. Each object needs a target name, a source object known to the source connection, a
     * target object known to the target connection when there is one, all its parents in the list
     * and valid field mappings. After all objects pass, the parent links must form no cycle.
     */
    private boolean validateObjects() {
        for (DataCopyObject obj : getSortedObjects()) {
            if (Dtils.isBlank(obj.getTarget_sobject())) {
                setErrorMessage("Target object is not specified for source object " + obj.getSource_sobject());
                return false;
            }
            if(!context.getSourceConn().isObjectKnown(obj.getSource_sobject())) {
                setErrorMessage("Source object [" + obj.getSource_sobject() + "] is not valid for connection ["+
                        context.getSourceConn().getName()+"]");
                return false;
            }
            if(context.getTargetConn() != null && !context.getTargetConn().isObjectKnown(obj.getTarget_sobject())) {
                setErrorMessage("Target object [" + obj.getTarget_sobject() + "] is not valid for connection ["+
                        context.getTargetConn().getName()+"]");
                return false;
            }
            for (String parentObj : obj.getParent_objects()) {
                if (!objectsBySource.containsKey(parentObj)) {
                    setErrorMessage("Source object [" + obj.getSource_sobject() + "] requires parent object ["
                            + parentObj + "] but it is not included in the list. Please add [" + parentObj
                            + "] to the list or remove that object from Parent Objects list of ["
                            + obj.getSource_sobject() + "]");
                    return false;
                }
            }

            if(!validateMappings(obj)) {
                return false;
            }
        }

        if (!validateGraph()) {
            return false;
        }
        return true;
    }

    private boolean validateGraph() {
        // The graph is built from the objects' parent links, so a cycle such as A listing B as
        // parent while B lists A is rejected.
        DataCopyGraph graph = new DataCopyGraph(getSortedObjects());
        graph.buildGraph();
        if(graph.hasCycles()) {
            setErrorMessage("There is one or more cycles between objects "+
                    Dtils.mapValues(Dtils.listOf(graph.getCycles()), v -> v.getSobject())
                    + ". Please edit one of those objects to remove the parent reference.");
            return false;
        }
        return true;
    }

    /**
     * Objects without a mapping pass. Each non-blank input field must be valid in the source
     * object's cached details, and each non-blank output field in the target object's details, the
     * latter checked only when there is a target connection.
     */
    private boolean validateMappings(DataCopyObject obj) {
        if(!obj.isMappingSpecified()) {
            return true;
        }

        for (DataloadMappingEntry mapping : obj.getMapping().getEntries()) {
            if(Dtils.isNotBlank(mapping.getInput_field())) {
                if(!context.getSourceConn().getCachedObjectDetails(obj.getSource_sobject()).isValidField(mapping.getInput_field())) {
                    setErrorMessage("The input field ["+mapping.getInput_field()+"] specified in the Field Mapping " +
                            "for source object ["+obj.getSource_sobject()+"] is not valid");
                    return false;
                }
            }
            if(Dtils.isNotBlank(mapping.getOutput_field()) && context.getTargetConn() != null) {
                if(!context.getTargetConn().getCachedObjectDetails(obj.getTarget_sobject()).isValidField(mapping.getOutput_field())) {
                    setErrorMessage("The output field ["+mapping.getOutput_field()+"] specified in the Field Mapping " +
                            "for target object ["+obj.getTarget_sobject()+"] is not valid");
                    return false;
                }
            }
        }
        return true;
    }
}
