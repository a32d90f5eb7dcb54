/*
 * Builds right-click menus for explorer tree nodes, and a few standalone menus, by adding labelled
 * items to a MenuBuilder; most items wrap a lambda that does its work only when chosen.
 * populateWithCallback unwraps explorer nodes to their source objects and picks one menu builder
 * by the type of the clicked object. It then appends copy items through the shared CopyContextMenu
 * when a tree viewer is supplied. Most builders read license checks, connection lists and saved
 * state while the menu is built, so the entries reflect the moment the menu opens. The public
 * add...Entries methods fill menus for favorites, recent items, saved scripts, files and grid
 * auto-refresh.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.actionstoggler.ActionsTogglerEditorInput;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.compareprosets.CompareProsetsEditorInput;
import com.raldefen.realfire.internal.compareusers.CompareUsersEditorInput;
import com.raldefen.realfire.internal.comparepagelayouts.ComparePageLayoutsEditorInput;
import com.raldefen.realfire.internal.connection.ConnectionActions;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.RecordCountJob;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.DebugLogsEditorInput;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.fielddataanalysis.FieldDataAnalysisEditorInput;
import com.raldefen.realfire.internal.fieldgroup.FieldGroupManager;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroupEditorDialog;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.listviewmgmt.ListViewEditorInput;
import com.raldefen.realfire.internal.massassigner.MassAssignerEditorInput;
import com.raldefen.realfire.internal.model.ChildRelationship;
import com.raldefen.realfire.internal.model.ComponentType;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.profiles.ProfilesEditorInput;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.reports.emaillog.EmailLogEditorInput;
import com.raldefen.realfire.internal.reports.fields.FieldsReportInput;
import com.raldefen.realfire.internal.reports.loginhistory.LoginHistoryEditorInput;
import com.raldefen.realfire.internal.reports.objectlimits.ObjectLimitsEditorInput;
import com.raldefen.realfire.internal.reports.objectsfieldshtml.ObjectsFieldsEditorInput;
import com.raldefen.realfire.internal.reports.orglimits.OrgLimitsEditorInput;
import com.raldefen.realfire.internal.reports.setupaudithistory.SetupAuditHistoryEditorInput;
import com.raldefen.realfire.internal.rolesmgmt.RolesManagementInput;
import com.raldefen.realfire.internal.usersmgmt.ManageUsersEditorInput;
import com.raldefen.realfire.internal.view.explorer.ExplorerLabelProvider;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataContainer;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataType;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.realfire.internal.view.datagrid.GridToolbar;
import com.raldefen.realfire.internal.view.recentmetadata.RecentMetadataManager;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsManager;
import com.raldefen.realfire.internal.view.scripts.SavedScriptManager;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.action.QueryFieldsAction;
import com.raldefen.realfire.ui.editor.ConnectionTab;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorTab;
import com.raldefen.realfire.ui.handler.RealfireOpenLocalFileHandler;
import com.raldefen.realfire.ui.handler.RfeExecutionEvent;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.ui.model.CustomLabel;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;
import com.sforce.soap.metadata.CustomLabels;
import com.sforce.soap.metadata.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Every method is static and writes into the MenuBuilder it is given; the two static fields below
 * are the only shared state.
 */
public class ContextMenuPopulator {

    /**
     * One ExplorerActions instance, read when the class loads, carries out most of the items'
     * work.
     */
    private static ExplorerActions actions = ExplorerActions.instance;
    /**
     * A single CopyContextMenu is reused for every menu built here, so any state it holds is
     * shared across calls.
     */
    private static CopyContextMenu extensionMenus = new CopyContextMenu();

    /**
     * Same as populateWithCallback with no callback: element picks the menu, and elements is the
     * whole selection the items act on.
     */
    public static void populate(TreeViewer contextMenuProvider, MenuBuilder menu, Object element,
            List<Object> elements) {
        populateWithCallback(contextMenuProvider, menu, element, elements, null);
    }

    /**
     * Runs the whole build in order: unwrap, choose one menu by type, then add copy items.
     * beforeMenuSetCallback is handed only to CopyContextMenu.addCopyItems and is not invoked in
     * this method.
     */
    public static void populateWithCallback(TreeViewer contextMenuProvider, MenuBuilder menu, Object element,
            List<Object> elements, Consumer<MenuBuilder> beforeMenuSetCallback) {
        // Nothing is added when there is neither a node nor a selection. elements must not be
        // null, since isEmpty is called on it. A null element with a non-empty selection still
        // gets the separator and copy items, because no instanceof test matches null.
        if (element == null && elements.isEmpty()) {
            return;
        }

        Object selected = element;

        // The node's source is passed first and the node second, so the type checks below run
        // against the wrapped model object where there is one.
        if (selected instanceof ExplorerBase) {
            selected = Dtils.firstNotNull(((ExplorerBase) selected).getSource(), selected);
        }

        // The selection is unwrapped the same way, element by element, keeping its order.
        List<Object> cleanedSelected = elements.stream().map(o -> {
            if (o instanceof ExplorerBase) {
                return Dtils.firstNotNull(((ExplorerBase) o).getSource(), o);
            } else {
                return o;
            }
        }).collect(Collectors.toList());

        // Every menu starts with the named additions separator, also when no branch below matches.
        addSeparator(menu);

        // Branches are tested in order and only the first match adds entries. The connection menu
        // gets only the connections from the selection, so a mixed selection is narrowed to that
        // one type.
        if (selected instanceof SalesforceConnection) {
            addConnectionMenu(menu, (SalesforceConnection) selected,
                    UiUtils.filterByType(cleanedSelected, SalesforceConnection.class));
        } else if (selected instanceof Dataload) {
            addDataloadMenu(menu, (Dataload) selected, cleanedSelected);
        } else if (selected instanceof DataloadRun) {
            addDataloadRunMenu(menu, (DataloadRun) selected, cleanedSelected);
        } else if (selected instanceof ExplorerFavorites) {
            addFavoritesMenu(menu, (ExplorerFavorites) selected);
        } else if (selected instanceof ExplorerObjects) {
            addObjectsMenu(menu, (ExplorerObjects) selected);
        } else if (element instanceof ExplorerMetadataContainer) {
            addMetadataContainerMenu(menu, element, elements);
        } else if (element instanceof ExplorerMetadataFile) {
            addMetadataFileMenu(menu, element, elements, true);
        } else if (selected instanceof SobjectBase) {
            // Passing false for singleClick keeps the Open item in the object menu.
            addSobjectMenu(menu, (SobjectBase) selected, cleanedSelected, false);
        } else if (selected instanceof ParentField) {
            // relationship nodes get no entries of their own
        } else if (selected instanceof ChildRelationship) {
            // relationship nodes get no entries of their own
        }
        
        // Copy items need the tree viewer; without one, the callback is not passed on either.
        if (contextMenuProvider != null) {
        	extensionMenus.addCopyItems(menu, contextMenuProvider, element, elements, beforeMenuSetCallback);
        }
    }

    /**
     * Builds the menu for an object-list node. Every item reaches the connection through the node
     * inside its lambda, so the connection is looked up when the item is chosen, not when the menu
     * is built.
     */
    private static void addObjectsMenu(MenuBuilder menu, ExplorerObjects objects) {
        menu.addItem("Open", 
                 () -> actions.openExplorerItems(Dtils.listOf(objects)));

        // The Salesforce UI entries hand relative paths to the connection's openUrl.
        MenuBuilder open = menu.addSubmenu("Open Salesforce UI");
        open.addItem("Custom Objects Page", 
                () -> objects.getConnection().openUrl("/p/setup/custent/CustomObjectsPage"));
        open.addItem("New Object Page", 
                () -> objects.getConnection().openUrl("/01I/e"));

        menu.addSeparator();

        // Creating objects is offered only when the professional-or-above check passes.
        if (LicenseGuard.instance.isProfessionalOrAbove()) {
            menu.addItem("New Objects", 
                    () -> actions.openAddConnectionDialog(objects.getConnection()));
        }
        menu.addSeparator();

        // The two detail refreshes differ only in the boolean: true for the full refresh, false
        // for fetching only missing details.
        menu.addItem("Refresh Objects List", 
                () -> actions.refreshObjectsList(objects));
        menu.addItem("Refresh Objects Details", 
                () -> actions.refreshObjectDetails(objects, true));
        menu.addItem("Fetch Missing Objects Details",
                () -> actions.refreshObjectDetails(objects, false));
        menu.addItem("Clear Objects Details Cache", 
        		() -> actions.refreshSobjectList(objects.getConnection()));
        menu.addSeparator();

        menu.addItem("Refresh Record Counts (approximate)",
        		() -> actions.refreshObjectCounts(objects.getConnection()));
        menu.addItem("Refresh Record Counts (accurate)",
                () -> actions.confirmAndRefreshRecordCounts(objects.getConnection()));
    }

	/**
	 * Builds the menu for metadata file nodes. With singleClick, Open, Search and the Refresh
	 * items are added and act on the whole selection; the other items act only on the file nodes
	 * found in it.
	 */
	public static void addMetadataFileMenu(MenuBuilder menu, Object element, List<Object> elements,
            boolean singleClick) {

        List<ExplorerMetadataFile> explorerFiles = UiUtils.filterByType(elements, ExplorerMetadataFile.class);
        // If the selection holds no file node, nothing is added, even when the clicked element
        // itself is a file.
        if (explorerFiles.isEmpty()) {
            return;
        }

        if (singleClick) {
            menu.addItem("Open", 
                    () -> actions.expandMetadataFolders(elements));
        }

        MenuBuilder openMenu = menu.addSubmenu("Open Other");
        openMenu.addItem("Open in System Explorer", 
                        () -> actions.showInSystemExplorer2(explorerFiles));
        openMenu.addItem("Open in External Editor", 
                        () -> actions.openFiles(explorerFiles));
        openMenu.addSeparator();
        // The connection list is read once while building. Each item captures its own connection,
        // since the enhanced-for variable is a new binding on every pass.
        List<SalesforceConnection> connections = ConnectionService.instance.getConnections();
        for (SalesforceConnection salesforceConnection : connections) {
            openMenu.addItem("Open in " + salesforceConnection.getName(), 
                    () -> actions.refreshFiles(explorerFiles, salesforceConnection));
        }

        if (singleClick) {
            menu.addSeparator();

            menu.addItem("Search Metadata", 
                    () -> actions.openMetadataSearch(elements));

            menu.addSeparator();

            menu.addItem("Refresh", 
                    () -> actions.refreshMetadataFiles(elements, true));

            MenuBuilder refreshMenu = menu.addSubmenu("Refresh Other");
            refreshMenu.addItem("Refresh Local", 
                    () -> actions.refreshMetadataFiles(elements, false));
            refreshMenu.addItem("Fetch Missing Files",
                    () -> actions.fetchMissingMetadataFiles(UiUtils.filterByType(elements, ExplorerMetadataBase.class)));
        }

        menu.addSeparator();

        MenuBuilder compareMenu = menu.addSubmenu("Compare With");
        // Each Other is offered for two or three files only. With four files selected, the Compare
        // With submenu holds just the separator and the per-connection entries.
        if (explorerFiles.size() == 2 || explorerFiles.size() == 3) {
            compareMenu.addItem("Each Other", 
                    () -> actions.compareMetadataFiles(explorerFiles));
        }

        compareMenu.addSeparator();
        for (SalesforceConnection salesforceConnection : ConnectionService.instance.getConnections()) {
            compareMenu.addItem("File in " + salesforceConnection.getName(), 
                    () -> actions.compareWithServer(explorerFiles, salesforceConnection));
        }
    }

    public static void addMetadataContainerMenu(MenuBuilder menu, Object element, List<Object> elements) {

        // Builds the menu for metadata container nodes. It needs at least one
        // ExplorerMetadataContainer in the selection; otherwise it returns without adding
        // anything.
        List<ExplorerMetadataContainer> explorerContainers = UiUtils.filterByType(elements, ExplorerMetadataContainer.class);
        if (explorerContainers.isEmpty()) {
            return;
        }

        menu.addItem("Open Folder", 
                () -> actions.copyMetadataPaths(elements));
        menu.addSeparator();

        // The org's custom labels open in their editor, given as the command's event data.
        if (element instanceof ExplorerMetadataType && ((ExplorerMetadataType) element).getType() == MetadataType.CustomLabels) {
            // The labels are read inside the lambda, so the metadata call happens when the item is
            // chosen, not every time the menu opens.
            menu.addItem("Open Custom Labels Editor", () -> UiUtils.executeCommandWithData(
                    "com.raldefen.realfire.ui.command.OpenCustomLabelsEditor", readCustomLabels(((ExplorerBase) element).getConnection())));
            menu.addSeparator();
        }

        menu.addItem("Search Metadata", 
                () -> actions.openMetadataSearch(elements));
        menu.addSeparator();

        // The boolean picks between the full refresh, true, and the local one, false, as the
        // Refresh and Refresh Local items show.
        menu.addItem("Refresh", 
                () ->actions.refreshMetadataList(elements, true));
        MenuBuilder refreshMenu = menu.addSubmenu("Refresh Other");
        refreshMenu.addItem("Refresh Local", 
        		() ->actions.refreshMetadataList(elements, false));
        refreshMenu.addItem("Refresh Files", 
        		() ->actions.refreshMetadataFiles(elements, true));
        refreshMenu.addItem("Fetch Missing Files",
                () -> actions.fetchMissingMetadataFiles(UiUtils.filterByType(elements, ExplorerMetadataBase.class)));

        menu.addSeparator();

        MenuBuilder compareMenu = menu.addSubmenu("Compare With");
        // Each Other needs exactly two containers. The Compare With submenu itself is added in
        // every case and may stay empty.
        if (explorerContainers.size() == 2) {
            compareMenu.addItem("Each Other", 
                    () -> actions.unsupportedAction(explorerContainers));
        }
    }

    /**
     * Reads the org's CustomLabels metadata through UiUtils.runWithProgressResult and wraps each
     * label as a CustomLabel pointing back to a group that also carries the connection. Each
     * returned item is cast to CustomLabels, so any other Metadata subtype raises
     * ClassCastException. An empty result gives a group with no components.
     */
    private static ComponentGroup readCustomLabels(SalesforceConnection connection) {
        ComponentGroup group = new ComponentGroup(ComponentType.CUSTOM_LABELS);
        group.setConnection(connection);
        List<Metadata> read = UiUtils.runWithProgressResult("Reading Custom Labels...", -1, m -> connection
                .getMetadataManager().readMetadata(MetadataType.CustomLabels, Dtils.listOf("CustomLabels"), m));
        // flatMap merges the labels of all returned items into one list, keeping their order.
        group.setComponents(read.stream().flatMap(r -> Arrays.stream(((CustomLabels) r).getLabels()))
                .map(label -> new CustomLabel(group, label)).collect(Collectors.toList()));
        return group;
    }

    private static void addFavoritesMenu(MenuBuilder menu, ExplorerFavorites favorites) {
        // The config id is read once here and captured by every item, so all actions target the
        // connection the node had when the menu opened.
        String connectionId = favorites.getConnection().getConfigId();

        menu.addItem("Remove all Favorites", 
                () -> FavoritesManager.INSTANCE.removeConnectionItems(connectionId));

        menu.addSeparator();
        menu.addItem("Copy all Favorites To...", 
                () -> FavoritesManager.INSTANCE.syncFavoritesFromConnection(connectionId));

        menu.addSeparator();
        menu.addItem("View all Object Details", 
                () -> FavoritesManager.INSTANCE.refreshDetails(connectionId));
        menu.addItem("Refresh all Object Details", 
                () -> FavoritesManager.INSTANCE.markAllFavorites(connectionId));

        menu.addSeparator();
        menu.addItem("Refresh Record Counts (accurate)",
                () -> FavoritesManager.INSTANCE.setFavoritesEnabled(connectionId, true));
        menu.addItem("Refresh Record Counts (approximate)", 
                () -> FavoritesManager.INSTANCE.setFavoritesEnabled(connectionId, false));
    }

    /**
     * Builds the menu for a saved dataload. Delete acts on every Dataload in the selection, while
     * Duplicate, Edit, Run and the items in the Open, Copy and Other Actions submenus act only on
     * the clicked one.
     */
    private static void addDataloadMenu(MenuBuilder menu, Dataload dataload, List<Object> elements) {
        DataloadService dataloadService = DataloadService.instance;
        List<Dataload> dataloads = UiUtils.filterByType(elements, Dataload.class);

        menu.addItem("New", 
        		() -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewDataload"));
        menu.addItem("Duplicate", 
        		() -> dataloadService.duplicate(dataload));
        menu.addItem("Edit", 
        		() -> dataloadService.edit(dataload));
        menu.addItem("Delete", 
        		() -> dataloadService.deleteDataloads(dataloads));
        menu.addSeparator();

        // Run is built with createAction, which takes the execute.gif icon name along with the
        // label and the runnable.
        menu.addAction(UiUtils.createAction("Run", "execute.gif", 
        		() -> dataloadService.run(dataload)));
        menu.addSeparator();

        menu.addItem("Refresh", 
        		() -> dataloadService.notifyDataloadsUpdated());
        
        menu.addSeparator();
        
        // Open and Copy are built around their own MenuManagers and added as contributions further
        // down, so their items appear inside submenus.
        MenuBuilder openMenu = new MenuBuilder(new MenuManager("Open"));
        MenuBuilder copyMenu = new MenuBuilder(new MenuManager("Copy"));

        // The input-file check runs when the menu is built; a dataload without input files gets no
        // Input Files entries in either submenu.
        if (!dataloadService.getInputFiles(dataload).isEmpty()) {
        	openMenu.addItem("Input Files", 
            		() -> dataloadService.openInputFiles(dataload));

            copyMenu.addItem("Input Files", 
            		() -> dataloadService.copyInputFiles(dataload));

            openMenu.addSeparator();
        }
        
        openMenu.addItem("Dataload File", 
        		() -> dataloadService.openDataloadFile(dataload));
        openMenu.addItem("Dataload Folder", 
        		() -> dataloadService.openDataloadFolder(dataload));

        openMenu.addSeparator();

        copyMenu.addSeparator();

        copyMenu.addItem("Dataload File", 
        		() -> dataloadService.copyDataloadFile(dataload));
        copyMenu.addItem("Dataload Folder", 
        		() -> dataloadService.copyDataloadFolder(dataload));
        menu.addContribution(openMenu);
        menu.addContribution(copyMenu);

        menu.addSeparator();

        MenuBuilder moreMenu = new MenuBuilder(new MenuManager("Other Actions"));
        // startRun's second argument is true for the dry run and its third for the debug run; the
        // other arguments match for both.
        moreMenu.addItem("Run Dry (Doesn't make any changes to sfdc)", 
        		() -> dataloadService.startRun(dataload, true, false, false, null));
        moreMenu.addItem("Run Debug (Logs more info)", 
        		() -> dataloadService.startRun(dataload, false, true, false, null));

        menu.addContribution(moreMenu);
    }

    /**
     * Builds the menu for one dataload run, adding entries only where the run has something to
     * show: an error message, data copy steps, input, output or status files, or bulk jobs. Each
     * check runs while the menu is built. Delete covers every DataloadRun in the selection; all
     * other items act on the clicked run.
     */
    public static void addDataloadRunMenu(MenuBuilder menu, DataloadRun run, List<Object> elements) {
        DataloadService dataloadService = DataloadService.instance;
        List<DataloadRun> runs = UiUtils.filterByType(elements, DataloadRun.class);

        if (Dtils.isNotBlank(run.getMessage())) {
            menu.addItem("View Error", 
            		() -> UiUtils.showErrorMessage("Error Message", run.getMessage(), run.getStacktraceString()));
        }

        if (ContextMenuPopulator.hasDataCopySteps(run)) {
            menu.addItem("View Data Copy Status",
            		() -> dataloadService.viewDataCopyStatus(run));
        }

        menu.addSeparator();

        // Cancel is offered only while the run is created or processing.
        if (run.getStatus() == RunStatus.created || run.getStatus() == RunStatus.processing) {
            menu.addItem("Cancel", 
            		() -> dataloadService.cancelRun(run, true));
        }
        menu.addItem("Delete", 
        		() -> dataloadService.deleteRuns(runs));

        menu.addSeparator();
        menu.addItem("Refresh", 
        		() -> dataloadService.refreshRun(run));
        menu.addSeparator();

        MenuBuilder openMenu = new MenuBuilder(new MenuManager("Open"));
        MenuBuilder copyMenu = new MenuBuilder(new MenuManager("Copy"));

        // The input group adds its four items only when the run has inputs; the output and status
        // groups below follow the same pattern.
        if (!dataloadService.getInputs(run).isEmpty()) {
            openMenu.addItem("Input Files", 
            		() -> dataloadService.openInputFiles(run));
            openMenu.addItem("Input Folders", 
            		() -> dataloadService.openInputFolders(run));

            copyMenu.addItem("Input Files", 
            		() -> dataloadService.copyInputFiles(run));
            copyMenu.addItem("Input Folders", 
            		() -> dataloadService.copyInputFolders(run));
        }

        // Separators are added after each group whether or not the group added any items.
        openMenu.addSeparator();
        copyMenu.addSeparator();

        if (!dataloadService.getOutputs(run).isEmpty()) {
            openMenu.addItem("Output Files", 
            		() -> dataloadService.openOutputFiles(run));
            openMenu.addItem("Output Folders", 
            		() -> dataloadService.openOutputFolders(run));

            copyMenu.addItem("Output Files", 
            		() -> dataloadService.copyOutputFiles(run));
            copyMenu.addItem("Output Folders", 
            		() -> dataloadService.copyOutputFolders(run));
        }

        openMenu.addSeparator();
        copyMenu.addSeparator();

        if (!dataloadService.getStatusFiles(run).isEmpty()) {
            openMenu.addItem("Status Files", 
            		() -> dataloadService.openStatusFiles(run));
            openMenu.addItem("Status Folders", 
            		() -> dataloadService.openStatusFolders(run));

            copyMenu.addItem("Status Files", 
            		() -> dataloadService.copyStatusFiles(run));
            copyMenu.addItem("Status Folders", 
            		() -> dataloadService.copyStatusFolders(run));
        }

        openMenu.addSeparator();
        copyMenu.addSeparator();

        openMenu.addItem("Run Log", 
        		() -> dataloadService.openRunLog(run));
        openMenu.addItem("Run File", 
        		() -> dataloadService.openRunFile(run));
        openMenu.addItem("Run Folder", 
        		() -> dataloadService.openRunFolder(run));

        openMenu.addSeparator();
        copyMenu.addSeparator();

        copyMenu.addItem("Run Log", 
        		() -> dataloadService.copyRunLog(run));
        copyMenu.addItem("Run File", 
        		() -> dataloadService.copyRunFile(run));
        copyMenu.addItem("Run Folder", 
        		() -> dataloadService.copyRunFolder(run));

        openMenu.addSeparator();
        copyMenu.addSeparator();

        // Bulk jobs can only be opened, so this group has no counterpart in the Copy submenu.
        if (!dataloadService.getBulkJobs(run).isEmpty()) {
            openMenu.addItem("Bulk Jobs in Salesforce", 
            		() -> dataloadService.openBulkJobs(run));
        }

        menu.addSeparator();
        menu.addContribution(openMenu);
        menu.addContribution(copyMenu);
    }

    /**
     * True when any step of the run's dataload has a data copy type. Any exception while walking
     * run, dataload, steps and types, such as a null along the chain, yields false, so building
     * the menu does not fail on an incomplete run.
     */
    private static boolean hasDataCopySteps(DataloadRun run) {
        try {
            return run.getDataload().getSteps().stream().
                    filter(s -> s.getType().isDataCopy()).findAny().isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the menu for one or more objects. isSingle counts the SobjectBase entries in the
     * selection, not all elements. Single-object items act on the clicked sobject; Open Other,
     * Record Count and the name-based Salesforce UI items act on the sorted names of all selected
     * objects. Selecting Contact and Account gives [Account, Contact], drops New Record, New
     * Fields, View Data, Query Object and Tools, and makes the count jobs cover both objects.
     */
    public static void addSobjectMenu(MenuBuilder menu, SobjectBase sobject, List<Object> elements, boolean singleClick) {
        List<SobjectBase> sobjects = UiUtils.filterByType(elements, SobjectBase.class);
        
        List<String> sobjectNames = UiUtils.filterByType(elements, SobjectBase.class)
        							.stream().map(s -> s.getName()).sorted().collect(Collectors.toList());
        boolean isSingle = sobjectNames.size() == 1;

        SalesforceConnection connection = sobject.getConnection();

        menu.addSeparator();

        // Callers passing singleClick true skip Open; populate passes false, so the explorer menu
        // includes it.
        if (!singleClick) {
            menu.addItem("Open", 
                    () -> actions.openExplorerItems(elements));
        }

        // Open Other, Open Salesforce UI and New Record all require
        // LicenseGuard.isPackageXmlAllowed.
        if (LicenseGuard.instance.isPackageXmlAllowed()) {
            MenuBuilder openMenu = menu.addSubmenu("Open Other");
            for (SalesforceConnection salesforceConnection : ConnectionService.instance.getConnections()) {
                openMenu.addItem("Open in " + salesforceConnection.getName(), 
                		() -> actions.openObjects(salesforceConnection, sobjectNames));
            }

            // An object without a name gets no Salesforce UI submenu.
            if (sobject.getName() != null) {
                MenuBuilder openSfMenu = new MenuBuilder(new MenuManager("Open Salesforce UI"));
                addObjectNavigationMenu(connection, sobjects, sobjectNames, openSfMenu);
                menu.addContribution(openSfMenu);
            }

            if (isSingle) {
                menu.addItem("New Record", 
                        () -> ScriptExecutor.openNewRecordsView(
                        		sobject.getConnection(), sobject.getName()));
            }
        }

        if (LicenseGuard.instance.isProfessionalOrAbove()) {
            if (isSingle) {
                menu.addItem("New Fields", 
                        () -> actions.openAddDialog(connection, sobject.getName()));
            }
        }

        menu.addSeparator();
        menu.addItem("Refresh Objects Details", 
                () -> actions.refreshObjectsOf(elements));

        menu.addSeparator();
        if (LicenseGuard.instance.isPackageXmlAllowed()) {
            // With exactly one selected element, the item matches the clicked object's favorite
            // state as read at build time. With more, both Set and Unset are shown and applied to
            // each SobjectSummary in the selection; other SobjectBase kinds are not included.
            if (Dtils.isNotBlank(elements) && elements.size() == 1) {
                String connectionId = sobject.getConnection().getConfig().getId();
                if (FavoritesManager.INSTANCE.isFavorite(
                		connectionId, FavoriteType.sobject, sobject.getName())) {
                    menu.addItem("Unset as Favorite", 
                            () -> FavoritesManager.INSTANCE.removeFavorite(
                            		connectionId, FavoriteType.sobject, sobject.getName()));
                } else {
                    menu.addItem("Set as Favorite", 
                            () -> FavoritesManager.INSTANCE.addFavorite(
                            		connectionId, FavoriteType.sobject, sobject.getName(), sobject.getLabel()));
                }
            } else if (Dtils.isNotBlank(elements)) {
                List<SobjectSummary> summaries = UiUtils.filterByType(elements, SobjectSummary.class);
                String connectionId = sobject.getConnection().getConfig().getId();
                menu.addItem("Set as Favorite", 
                        () -> summaries.forEach(p -> 
                            FavoritesManager.INSTANCE.addFavorite(connectionId, FavoriteType.sobject, p.getName(), p.getLabel())));
                menu.addItem("Unset as Favorite", 
                        () -> summaries.forEach(p -> 
                            FavoritesManager.INSTANCE.removeFavorite(connectionId, FavoriteType.sobject, p.getName())));
            }
        }
        
        menu.addSeparator();

        if (isSingle) {
            menu.addItem("View Data", 
            		() -> actions.openObject(connection, sobject.getName(), ObjectEditorTab.view_data));
            if (LicenseGuard.instance.isPackageXmlAllowed()) {
                menu.addItem("Search Data", 
                		() -> actions.openObject(connection, sobject.getName(), ObjectEditorTab.search_data));
            }
        }

        // The count items take the names of all selected objects. Approximate and accurate differ
        // only in RecordCountJob's last argument.
        menu.addSubmenu("Record Count", null, countMenu -> {
            countMenu.addItem("Refresh Record Count (approximate)", 
            		() -> UiUtils.runJob(new RecordCountJob(sobject.getConnection(), sobjectNames, false)));
            countMenu.addItem("Refresh Record Count (accurate)", 
            		() -> UiUtils.runJob(new RecordCountJob(sobject.getConnection(), sobjectNames, true)));
            countMenu.addItem("View Cached Record Count", 
            		() -> sobject.getConnection().showRecordCounts(sobjectNames));
        });

        if (isSingle) {
            // Query Object's MenuManager gets the id queryObject, unlike the other submenus built
            // here.
            MenuBuilder queryMenu = new MenuBuilder(new MenuManager("Query Object", "queryObject"));
            queryMenu.addAction(
            		new QueryFieldsAction("All Fields", sobject, FieldGroupManager.allFields));
            queryMenu.addAction(
            		new QueryFieldsAction("All except System Fields", sobject, FieldGroupManager.allExceptSystemFields));
            queryMenu.addAction(
            		new QueryFieldsAction("All Custom Fields", sobject, FieldGroupManager.allCustomFields));
            queryMenu.addAction(
            		new QueryFieldsAction("All Standard Fields", sobject, FieldGroupManager.allStandardFields));
            queryMenu.addSeparator();

            // The field groups are read once and feed both the query actions and the Edit Field
            // Group submenu, so the two lists match.
            List<FieldGroup> fieldGroups = FieldGroupManager.INSTANCE.listFieldGroups(sobject.getConnection(), sobject.getName());
            fieldGroups.forEach(fg -> queryMenu.addAction(new QueryFieldsAction(fg.getName(), sobject, fg)));

            queryMenu.addSeparator();
            // The dialog gets null as its group here and an existing group in the edit items
            // below.
            queryMenu.addItem("New Field Group", () -> new FieldGroupEditorDialog(UiUtils.getShell(),
                    sobject.getConnection(), sobject.getName(), null).open());
            MenuBuilder editGroupMenu = queryMenu.addSubmenu("Edit Field Group");
            fieldGroups.forEach(fg -> editGroupMenu.addItem(fg.getName(), () -> new FieldGroupEditorDialog(UiUtils.getShell(),
                    sobject.getConnection(), sobject.getName(), fg).open()));

            queryMenu.addSeparator();
            // Build Soql passes null in place of a field group.
            queryMenu.addAction(new QueryFieldsAction("Build Soql", sobject, null));

            menu.addContribution(queryMenu);
        }

        menu.addSeparator();

        // Tools needs both a single object and the enterprise check.
        if (isSingle && LicenseGuard.instance.isEnterpriseEdition()) {
        	MenuBuilder openTools = menu.addSubmenu("Tools");
            openTools.addItem("Field Data Analysis", 
                    () -> actions.openFieldDataAnalysis(sobject));
            openTools.addItem("Field Security", 
                    () -> actions.openFieldComparison(sobject));
            openTools.addItem("Compare Page Layouts", 
                    () -> actions.openPageLayoutComparison(sobject));
        }
    }

    /**
     * Adds Salesforce UI entries for the selected objects. The first object supplies the
     * connection for every item. Home and setup pages get the full name list, while New Record
     * Page and New Field Page appear only for a single object. An empty object list adds nothing.
     */
    public static void addObjectNavigationMenu(SalesforceConnection connection, List<SobjectBase> allSobjects,
    		List<String> sobjectNames, MenuBuilder menu) {

        if (allSobjects.isEmpty()) return;
        boolean isSingle = allSobjects.size() == 1;
        SobjectBase sobject = allSobjects.get(0);

        if (isSingle) {
            // New Record Page also needs a key prefix on the object.
            if (sobject.getKeyPrefix() != null) {
                menu.addItem("New Record Page", 
                        () -> sobject.getConnection().openNewRecordPage(sobject.getName()));
            }
        }

        menu.addItem("Object Home Page", 
                () -> sobject.getConnection().openObjectNewPages(sobjectNames));
        menu.addItem("Object Setup Page", 
                () -> sobject.getConnection().openCustomObjectPages(sobjectNames));
        menu.addItem("New Object Page", 
                () -> sobject.getConnection().openNewValueSetPage());

        if (isSingle) {
            menu.addItem("New Field Page", 
                    () -> sobject.getConnection().openNewFieldPage(sobject.getName()));
        }
    }

    /**
     * Builds the connection menu from the clicked connection and every connection in the
     * selection. isSingle is based on that filtered list, so a single connection selected along
     * with other node types still counts as single. The license checks are read once and gate most
     * editor, tool and readonly entries.
     */
    private static void addConnectionMenu(MenuBuilder menu, SalesforceConnection connection,
            List<SalesforceConnection> connections) {
        // The label provider is taken from the explorer view now and used later by the Connect
        // items.
        ExplorerLabelProvider dataProvider = ExplorerView.getDefault().getDataProvider();
        boolean isSingle = connections.size() == 1;

        addNewSubmenu(connection, menu);
        // A Separator with a group name marks a spot in the JFace menu where other contributions
        // can be placed.
        menu.addContribution(new Separator("additions"));

        // Open takes every selected connection, with null as the tab.
        menu.addItem("Open", 
                () -> actions.openConnectionTabs(connections, (ConnectionTab) null));

        boolean allowed = LicenseGuard.instance.isPackageXmlAllowed();
        boolean professional = LicenseGuard.instance.isProfessionalOrAbove();
        LicenseGuard.instance.isEnterpriseEdition();

        if (allowed) {
            menu.addItem("Open Query Editor", 
            		() -> UiUtils.executeCommandWithParams(
                    "com.raldefen.realfire.ui.command.ShowQueryEditor", "connection", connection));

            menu.addItem("Open Apex Editor", 
            		() -> UiUtils.executeCommandWithParams(
                    "com.raldefen.realfire.ui.command.ShowApexEditor", "connection", connection));

            menu.addItem("Open Rest Editor", 
            		() -> UiUtils.executeCommandWithParams(
                    "com.raldefen.realfire.ui.command.NewRestExplorer", "connection", connection));
        }

    	// The Salesforce UI submenu needs one connection and the packageXml check.
    	if (connections.size() == 1 && allowed) {
    		addSalesforceUiMenu(connection, menu);
        }

        menu.addSeparator();

    	menu.addContribution(new Separator("additions"));

        // With several connections their states may differ, so Connect, Reconnect and Disconnect
        // are all offered; with one, only the items fitting its current state are. Connect
        // refreshes each connection through the label provider.
        if (!isSingle) {
            menu.addItem("Connect", 
            		() -> connections.forEach(c -> dataProvider.refreshConnection(c)));
            menu.addItem("Reconnect", 
            		() -> actions.connectConnections(connections));
            menu.addItem("Disconnect", 
            		() -> actions.disconnectConnections(connections));
        } else {
            if (connection.isConnected()) {
                menu.addItem("Reconnect", 
                		() -> actions.connectConnections(connections));
                menu.addItem("Disconnect", 
                		() -> actions.disconnectConnections(connections));
            } else {
                menu.addItem("Connect", 
                		() -> connections.forEach(c -> dataProvider.refreshConnection(c)));
            }
        }

        menu.addSeparator();
        if (allowed) {
            // For one connection only the opposite of its current readonly setting is offered;
            // with several, both are.
            if (isSingle) {
                if (connection.getConfig().isReadonly()) {
                    menu.addItem("Disable Readonly", 
                    		() -> actions.deactivateConnections(connections));
                } else {
                    menu.addItem("Enable Readonly", 
                    		() -> actions.activateConnections(connections));
                }
            } else {
                menu.addItem("Enable Readonly", 
                		() -> actions.activateConnections(connections));
                menu.addItem("Disable Readonly", 
                		() -> actions.deactivateConnections(connections));
            }
        }

        if (isSingle) {
            menu.addItem("Rename", 
            		() -> actions.openConnectionDialog(connection));
            menu.addItem("Edit", 
            		() -> ConnectionActions.confirmThenRun(connection, null));
        }
        // Delete runs once per selected connection, with null as the Runnable.
        menu.addItem("Delete",
                () -> connections.forEach(c -> ConnectionActions.deleteConnection(c, (Runnable) null)));

        menu.addSeparator();
        // These items need one connection and the packageXml check; the last two also need the
        // professional level.
        if (isSingle && allowed) {
            menu.addItem("View Records", 
            		() -> actions.openSecuritySettings(connection));
            menu.addItem("Search Data", 
            		() -> actions.openKeySettings(connection));

            if (professional) {
                menu.addItem("Search Metadata", 
                        () -> actions.openMetadataSearch(UiUtils.filterByType(connections, Object.class)));
                menu.addItem("Browse Parents/Children", 
                        () -> actions.openParentChildBrowser(connection));
            }
        }

        if (allowed) {
            addSavedScriptsMenu(connection, menu);
            addToolsMenu(connection, connections, menu);
        }

        menu.addSeparator();
    }

    /**
     * Fills a New submenu with the connection creation entries, nested one level deeper, followed
     * by the new-file entries.
     */
    public static void addNewSubmenu(SalesforceConnection connection, MenuBuilder menu) {
        MenuBuilder newConMenu = menu.addSubmenu("New");

        ContextMenuPopulator.addNewConnectionItems(newConMenu, true);

        newConMenu.addSeparator();

        ContextMenuPopulator.addNewFileEntries(newConMenu);
    }

    /**
     * Adds entries for the org's web pages for one connection, each opened through
     * ExplorerActions.
     */
    private static void addSalesforceUiMenu(SalesforceConnection connection, MenuBuilder menu) {
        MenuBuilder openMenu = menu.addSubmenu("Open Salesforce UI");
        openMenu.addItem("Home Page", 
                () -> actions.openHomePage(connection));
        openMenu.addItem("Setup Page", 
                () -> actions.openSetupHomePage(connection));
        openMenu.addItem("Custom Objects Page", 
                () -> actions.openCustomObjectsPage(connection));
        openMenu.addItem("User Details Page", 
                () -> actions.openUserPage(connection));

        openMenu.addSeparator();
        openMenu.addItem("Dev Console", 
                () -> actions.openApexDebugPage(connection));
    }

    /**
     * Adds Run Saved Scripts only when the connection has scripts; each item runs that one script
     * on this connection.
     */
    private static void addSavedScriptsMenu(SalesforceConnection connection, MenuBuilder menu) {
        List<SavedScript> scripts = SavedScriptManager.instance.getScriptsForConnection(connection);
        if (scripts.isEmpty()) return;

        MenuBuilder savedScriptsMenu = menu.addSubmenu("Run Saved Scripts");
        for (SavedScript script : scripts) {
            savedScriptsMenu.addItem(script.getName(),
            		() -> actions.openSavedScripts(connection, Dtils.listOf(script)));
        }
    }

    /**
     * Builds the Tools submenu for one or more connections and adds it to the menu in every case,
     * even when no item passes its checks. Most items open the widgeted editor through
     * executeCommandWithData, with an editor input for the connection as data; Field Data Analysis
     * goes through openWidgetedEditor. Single-connection tools depend on the license level, while
     * Retrieve, Deploy and Org Limits do not depend on the count.
     */
    private static void addToolsMenu(SalesforceConnection connection, List<SalesforceConnection> connections, MenuBuilder menu) {
        MenuBuilder toolsMenu = new MenuBuilder(new MenuManager("Tools"));

        boolean isSingle = connections.size() == 1;

        toolsMenu.addSeparator();

        // This block needs both one connection and the enterprise check.
        if (isSingle && LicenseGuard.instance.isEnterpriseEdition()) {
            toolsMenu.addItem("Users", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor"
                    		, new ManageUsersEditorInput(connection)));
            toolsMenu.addItem("Compare Users", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor"
                    		, new CompareUsersEditorInput(connection, null)));
            toolsMenu.addItem("Roles", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor"
                    		, new RolesManagementInput(connection)));
            toolsMenu.addItem("Profiles/Permsets", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor"
                    		, new ProfilesEditorInput(connection)));
            toolsMenu.addItem("Compare/Edit Profiles/Permsets", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor"
                    		, new CompareProsetsEditorInput(connection, null)));
            toolsMenu.addItem("Mass Assigner", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor"
                    		, new MassAssignerEditorInput(connection)));
            toolsMenu.addSeparator();

            toolsMenu.addItem("Login History", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    		new LoginHistoryEditorInput(connection)));
            toolsMenu.addItem("Setup Audit History", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    		new SetupAuditHistoryEditorInput(connection)));

            toolsMenu.addItem("Email Logs", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    		new EmailLogEditorInput(connection)));

            toolsMenu.addSeparator();

            toolsMenu.addItem("Listviews", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    		new ListViewEditorInput(connection, null)));
            toolsMenu.addItem("Actions Toggler", 
            		() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    new ActionsTogglerEditorInput(connection)));
            toolsMenu.addItem("Compare Page Layouts", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    		new ComparePageLayoutsEditorInput(connection, null)));
            toolsMenu.addItem("Field Data Analysis", 
                    () -> actions.openWidgetedEditor(new FieldDataAnalysisEditorInput(connection)));
        }

        if (isSingle && LicenseGuard.instance.isProfessionalOrAbove()) {
            toolsMenu.addSeparator();

            toolsMenu.addItem("New Objects", 
                    () -> actions.openAddConnectionDialog(connection));
            toolsMenu.addItem("New Fields", 
                    () -> actions.openAddDialog(connection, (String) null));
        }

        if (isSingle && LicenseGuard.instance.isProfessionalOrAbove()) {
            toolsMenu.addSeparator();

            toolsMenu.addItem("View Metadata", 
                    () -> actions.openMetadataComponents(connection));
            // For one connection Compare Metadata passes null as the second connection; the
            // two-connection variant below passes both.
            toolsMenu.addItem("Compare Metadata", 
                    () -> actions.compareConnections(connections.get(0), (SalesforceConnection) null));
            if (LicenseGuard.instance.isEnterpriseEdition()) {
	            toolsMenu.addItem("Deployments", 
	                    () -> actions.showText("com.raldefen.realfire.ui.view.deployments.DeploymentsView"));
            }
            toolsMenu.addItem("View Deployment Details",
                    () -> actions.openDeploymentRun(connection, (DeploymentRun) null));
        }

        // Adhoc retrieve and deploy take a null file and are offered whatever the number of
        // selected connections.
        if (LicenseGuard.instance.isPackageXmlAllowed()) {
            toolsMenu.addItem("Retrieve (Adhoc)", 
                    () -> actions.openDeploymentDialog((File) null));
            toolsMenu.addItem("Deploy (Adhoc)", 
                    () -> actions.openDeploymentFile((File) null));
        }

        if (isSingle && LicenseGuard.instance.isDebugLogsEnabled()) {
            toolsMenu.addSeparator();

            toolsMenu.addItem("Debug Logs", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                            new DebugLogsEditorInput(connection)));
            toolsMenu.addItem("Stream Debug Logs", 
                    () -> DebugLogService.instance.openStreamingEditor(connection));
        }

        // The size test already rules out a single connection; with three or more connections no
        // compare item is added.
        if (!isSingle && LicenseGuard.instance.isProfessionalOrAbove() && connections.size() == 2) {
            toolsMenu.addItem("Compare Metadata", 
                    () -> actions.compareConnections(connections.get(0), connections.get(1)));
        }

        if (isSingle) {
            toolsMenu.addSeparator();

            toolsMenu.addItem("Objects/Fields (Html) Report", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    		new ObjectsFieldsEditorInput(connection)));
            toolsMenu.addItem("Fields List", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    		new FieldsReportInput(connection, null)));
            toolsMenu.addItem("Picklist Values",
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                            new com.raldefen.realfire.internal.reports.picklistvalues.PicklistValueReportEditorInput(connection)));
        }
        if (isSingle && LicenseGuard.instance.isProfessionalOrAbove()) {
            toolsMenu.addItem("Object Limits", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                    		new ObjectLimitsEditorInput(connection, null)));
        }

        // Org Limits receives the whole list, with false as its flag, so it appears for any number
        // of connections at professional level.
        if (LicenseGuard.instance.isProfessionalOrAbove()) {
        	toolsMenu.addItem("Org Limits", 
                    () -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
                            new OrgLimitsEditorInput(connections, false)));
        }

        // The Other submenu works on the connection's workspace folder and its cache.
        if (isSingle) {
            toolsMenu.addSeparator();

            MenuBuilder other = toolsMenu.addSubmenu("Other");

            other.addItem("Open Connection Folder", 
                    () -> UiUtils.openFileOrEditor(
                    		WorkspaceManager.instance.getConnectionDir(connection)));

            other.addItem("Copy Connection Folder", 
                    () -> UiUtils.copyToClipboard(
                    		(Object) WorkspaceManager.instance.getConnectionDir(connection)));

            // The access check runs with a NullProgressMonitor, so it reports no progress.
            other.addItem("Check Metadata Api Access",
                    () -> ConnectionService.instance.checkMetadataAccess(connection, new NullProgressMonitor()));

            other.addItem("Clear Connection Cache", 
                    () -> clearConnectionCache(connection));
        }

        menu.addContribution(toolsMenu);
    }

    /**
     * Deletes the connection's local cache after the user confirms. The connected state is saved
     * first; the connection is closed, the cache deleted, and the connection reopened only if it
     * had been open. Declining leaves everything unchanged.
     */
    private static void clearConnectionCache(SalesforceConnection connection) {
        boolean confirmed = UiUtils.askQuestion("Clear Cache?", 
                "Connection cache would contian server information stored locally (like Object details). "
                + "If you clear the cahce, next time that details are requried, it would be requried to "
                + "be downloaded from remote server.\n\n"
                + "Are you sure you want to clear the " + connection.getName() + " connection cache?");

        if (confirmed) {
            boolean isConnected = connection.isConnected();
            if (isConnected) {
                connection.disconnect();
            }

            WorkspaceManager.instance.deleteConnectionCache(connection);

            if (isConnected) {
                connection.connect(new NullProgressMonitor());
            }
        }

    }

    /**
     * Adds the quick connection commands in pairs for production, sandbox and dev orgs, then the
     * full connection dialog. With isSubmenu true they go into a New Connection submenu, otherwise
     * straight into the given menu. The enterprise check adds one more item at the end.
     */
    public static void addNewConnectionItems(MenuBuilder menu, boolean isSubmenu) {
        MenuBuilder submenu = isSubmenu ? menu.addSubmenu("New Connection") : menu;

        submenu.addItem("Production OAuth", 
        		() -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickProdOAuthConnection"));
        submenu.addItem("Production Credentials", 
        		() -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickProdCredConnection"));

        submenu.addSeparator();
        submenu.addItem("Sandbox OAuth", 
        		() -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickSandboxOAuthConnection"));
        submenu.addItem("Sandbox Credentials", 
        		() -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickSandboxCredConnection"));

        submenu.addSeparator();
        submenu.addItem("Devorg OAuth", 
        		() -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickDevorgOAuthConnection"));
        submenu.addItem("Devorg Credentials", 
        		() -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewQuickDevorgCredConnection"));

        submenu.addSeparator();
        submenu.addItem("Connection with Options", 
        		() -> UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewConnection"));

        if (LicenseGuard.instance.isEnterpriseEdition()) {
	        submenu.addSeparator();
	        submenu.addItem("Source Connection", 
	        		() -> ExplorerActions.instance.openVersionInfo());
        }
    }

    /**
     * Lists favorites from all connections as name (connection) items, sorted and without
     * duplicates. Favorites whose connection id no longer resolves are left out.
     */
    public static void addFavoritesEntries(MenuBuilder menu) {
        List<String> lables = new ArrayList<>();

        FavoritesManager.INSTANCE.getItems().forEach(p -> {
            SalesforceConnection connection = ConnectionService.instance.findConnectionById(p.getConnectionId());
            if (connection != null) {
                // Name and connection name are joined with a slash into one key so that distinct
                // and sorting work on the pair; Account on Prod becomes Account/Prod.
                lables.add(p.getName() + "/" + connection.getName());
            }
        });

        lables.stream().distinct().sorted(TypeUtils::compare)
            .forEach(l -> {
                // Splitting at the first slash restores the pair: Account/Prod gives Account and
                // Prod, shown as Account (Prod). A connection name containing a slash stays whole,
                // since only the first slash splits.
                String sobjectName = StringUtils.substringBefore(l, "/");
                String connectionName = StringUtils.substringAfter(l, "/");
                // The connection is looked up again by name when the item is chosen, not kept from
                // the loop above.
                menu.addItem(sobjectName + " (" + connectionName + ")", 
                        () -> actions.openObject
                                (ConnectionService.instance.findConnectionByName(connectionName), sobjectName));
            });
    }

    /**
     * Adds one item per recent object whose connection id resolves, passing null to
     * findByConnection; the connection found here is captured for the click.
     */
    public static void addRecentObjectsEntries(MenuBuilder menu) {
        RecentObjectsManager.instance.findByConnection((String) null).forEach(p -> {
            SalesforceConnection connection = ConnectionService.instance.findConnectionById(p.getConnectionId());
            if (connection != null) {
                menu.addItem(p.getSobjectName() + " (" + connection.getName() + ")", 
                        () -> actions.openObject(connection, p.getSobjectName()));
            }
        });
    }

    /**
     * The named separator is the additions group marker that starts each explorer menu.
     */
    private static void addSeparator(MenuBuilder menu) {
        menu.addContribution(new Separator("additions"));
    }

    /**
     * Fills a file menu with a local file dialog run through the handler with a null event, one
     * item per editor file listed at build time and opened by absolute path, debug log openers and
     * package xml opening.
     */
    public static void addOpenFileEntries(MenuBuilder menu) {
        menu.addItem("Open Files...", 
                () -> new RealfireOpenLocalFileHandler().execute((RfeExecutionEvent) null));

        MenuBuilder open = menu.addSubmenu("Open Editor File");
        actions.listEditorFiles().forEach(file -> open.addItem(file.getFile().getName(), 
                () -> UiUtils.openFileInEditor2(file.getFile().getAbsolutePath())));

        menu.addSeparator();
        menu.addItem("Open Debug Logs", 
                () -> actions.runOpenDebugLogs());
        menu.addItem("Open Debug Logs with Options", 
                () -> actions.runOpenDebugLogsWithOptions());
        menu.addItem("Open Debug Log from Clipboard", 
                () -> actions.runOpenDebugLogFromClipboard());

        menu.addSeparator();
        menu.addItem("Open Package Xmls", 
                () -> actions.openPackageXmls());
    }

    /**
     * Only the first batch of recent files is offered. A file is shown only if it exists on disk
     * when the menu is built, with its full path as the label.
     */
    public static void addRecentFilesEntries(MenuBuilder menu) {
        List<RecentFileItem> recentFiles = RecentFiles.instance.getFirstBatch();
        recentFiles.forEach(f -> {
            if (new File(f.getFile()).exists()) {
                menu.addItem(f.getFile(), 
                        () -> RecentFiles.instance.open(f.getFile()));
            }
        });
    }

    /**
     * The three editor entries are always added; CSV needs the packageXml check and package xml
     * the professional level.
     */
    public static void addNewFileEntries(MenuBuilder menu) {
        menu.addItem("New Query Editor", 
                () -> actions.newQueryEditor());
        menu.addItem("New Apex Editor",
                () -> actions.newApexEditor());
        menu.addItem("New Rest Explorer", 
                () -> actions.newRestExplorer());
        if (LicenseGuard.instance.isPackageXmlAllowed()) {
            menu.addItem("New CSV File", 
                    () -> actions.newCsvFile());
        }
        if (LicenseGuard.instance.isProfessionalOrAbove()) {
            menu.addItem("New Package Xml", 
                    () -> actions.newPackageXml());
        }
    }

    /**
     * Each recent metadata file with a resolvable connection fetches just that file name, with
     * both boolean flags false.
     */
    public static void addRecentMetadataEntries(MenuBuilder menu) {
        RecentMetadataManager.instance.findByConnection((String) null).forEach(p -> {
            SalesforceConnection connection = ConnectionService.instance.findConnectionById(p.getConnectionId());
            if (connection != null) {
                menu.addItem(p.getFileName() + " (" + connection.getName() + ")", 
                        () -> actions.fetchFiles(connection, Dtils.listOf(p.getFileName()), false, false));
            }
        });
    }

    /**
     * Adds one submenu per saved script, listing the connections it may run on. Stored names and
     * connection names are both lower-cased, so matching ignores case: a script saved for Prod is
     * offered on PROD. An empty list offers the script on every connection.
     */
    public static void addSavedScriptEntries(MenuBuilder menu) {
        for (SavedScript script : SavedScriptManager.instance.getAllScripts()) {
            menu.addSubmenu(script.getName(), null, submenu -> {
                List<String> savedConnections = UiUtils.toLowerCaseList(script.getConnections());
                // sorted() uses natural order, so SalesforceConnection must be Comparable, or
                // sorting throws ClassCastException.
                List<SalesforceConnection> allConnections = ConnectionService.instance.getConnections().stream()
                        .sorted().collect(Collectors.toList());

                allConnections.forEach(connection -> {
                    if (savedConnections.isEmpty() || savedConnections.contains(connection.getName().toLowerCase())) {
                        submenu.addItem(connection.getName(), 
                                () -> actions.openSavedScripts(connection, Dtils.listOf(script)));
                    }
                });
            });
        }
    }

    /**
     * Grid toolbar menus hold only the refresh interval entries.
     */
    public static void addGridToolbarMenu(GridToolbar gridToolbar, MenuBuilder menu) {
        addRefreshIntervalEntries(gridToolbar, menu);
    }

    public static void addRefreshIntervalEntries(GridToolbar gridToolbar, MenuBuilder menu) {
        // While auto-refresh runs, a Stop item showing the current interval comes first.
        if (gridToolbar.isAutoRefreshing()) {
            menu.addItem("Stop (Refreshing " + gridToolbar.getRefreshIntervalSecs() + " secs)", 
                    () -> gridToolbar.stopAutoRefresh());
            menu.addSeparator();
        }

        menu.addItem("Refresh every 5 Seconds", 
                () -> gridToolbar.startAutoRefresh(5));
        menu.addItem("Refresh every 10 Seconds", 
                () -> gridToolbar.startAutoRefresh(10));
        menu.addItem("Refresh every 15 Seconds", 
                () -> gridToolbar.startAutoRefresh(15));
        menu.addItem("Refresh every 30 Seconds", 
                () -> gridToolbar.startAutoRefresh(30));
        menu.addItem("Refresh every 60 Seconds", 
                () -> gridToolbar.startAutoRefresh(60));
        // Intervals are passed in seconds: 60 * 2 is 120 and 60 * 5 is 300.
        menu.addItem("Refresh every 2 Minutes", 
                () -> gridToolbar.startAutoRefresh(60 * 2));
        menu.addItem("Refresh every 5 Minutes", 
                () -> gridToolbar.startAutoRefresh(60 * 5));
    }

}
