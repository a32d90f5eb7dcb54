/*
 * Shows a connection's objects in a filterable table that is built only on the first execute call:
 * a toolbar with reload, search, filter menu and status label, then a DatatableViewer whose extra
 * columns depend on license checks. Rows come from the connection's object list, optionally
 * narrowed to favorites, with Tooling-API-only objects dropped unless SOQL editing is enabled, and
 * sorted by UI label. The constructor subscribes to SobjectList_Refreshed so the table is
 * repopulated on the UI thread, and dispose releases that subscription. Selecting rows opens those
 * objects, and the context menu offers create, delete, refresh and documentation actions.
 */
package com.raldefen.realfire.internal.editor.details;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.FilterPresets;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.columns.ObjectsEditDialog;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.realfire.ui.model.SobjectStats;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Show the list of all Objects from selected connection in a table.
 */
public class SobjectListComposite extends MarginDisposableComposite implements Executable {
    /**
     * Holds the subscription made in the constructor; dispose unsubscribes it.
     */
    private EventSubscriptions eventBus = new EventSubscriptions();
    /**
     * Stays null until execute builds the widgets; execute and onSobjectListRefreshed use null to
     * mean "not built yet".
     */
    private DatatableViewer<SobjectSummary> table;
    private SalesforceConnection connection;
    /**
     * Read by populateTable to keep only favorites; also updated by setFavoritesOnly.
     */
    private boolean favoritesOnly;
    private ActionToolBar filterBar;
    /**
     * Runs the server refresh with a status text shown while it works.
     */
    private Refresher viewState = new Refresher();

    public SobjectListComposite(Composite parent, SalesforceConnection connection, boolean favoritesOnly) {
        super(parent, SWT.NONE);
        this.favoritesOnly = favoritesOnly;
        this.connection = connection;
        // The subscription exists before the table does; onSobjectListRefreshed ignores events
        // until execute has built it.
        eventBus.subscribe(EventType.SobjectList_Refreshed, this::onSobjectListRefreshed);
    }

    @Override
    public void execute() {
        // A second execute does nothing, so the toolbar and table are never built twice.
        if (table != null) {
            return;
        }

        // The toolbar is created first so it sits above the table in this composite. Its lambdas
        // only reach the table when invoked, which is after buildTable has run.
        buildToolbar(this);
        buildTable(this);
        this.layout();

        // The first fill uses the list already held by the connection.
        reload();
    }

    private void buildToolbar(Composite parent) {
        filterBar = new ActionToolBar(parent);
        filterBar.addReloadItem(this::refreshFromServer);
        filterBar.addSeparator();
        filterBar.addDataSearch(txt -> table.setFilterText(txt));

        // The filter menu shows the same presets the table is configured with, and reads and
        // writes the table's current filter.
        filterBar.showFilterMenu(FilterPresets.INSTANCE.objectFilters(),
                () -> table.getFilter(),
                filter -> table.setFilter(filter));
        filterBar.addSeparator();

        filterBar.addBlankStatusLabel();
    }

    private void refreshFromServer() {
        // Passes true to getSobjectsList, unlike populateTable, which passes false.
        viewState.run(this, "Refreshing Objects List...", m -> connection.getSobjectsList(true));
    }

    private void buildTable(Composite parent) {
        DatatableConfig<SobjectSummary> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName());
        config.setActionHandler(this::fillContextMenu);
        // Every row selection goes to saveSelection, which opens the selected objects.
        config.setRowsListener(this::saveSelection);
        config.setResizable(false);
        // Table messages appear in the blank status label added at the end of buildToolbar.
        config.setMessageSink(msg -> filterBar.setStatusMessage(msg));
        config.setConnection(connection);
        config.setReadOnly(true);

        config.setFilters(FilterPresets.INSTANCE.objectFilters());

        config.addColumnWithImage("Label", ColumnType.text, 200, SobjectSummary::getLabel,
                sobj -> ImageProvider.imageForSobject(sobj));

        config.addColumn("Name", ColumnType.text, 150, SobjectSummary::getName);
        config.addColumn("Type", ColumnType.text, 150, sr -> sr.getObjectType().getUILabel());
        config.addColumn("DB Operations", ColumnType.text, 150, SobjectSummary::getCrud);
        config.addColumn("Documentation", ColumnType.text, 150, SobjectSummary::getDocumentation);
        // Computed per row from the favorites store, keyed by this connection's config id and the
        // object's API name.
        config.addColumn("Favorite", ColumnType.boolean_, 100, sr -> FavoritesManager.INSTANCE.isFavorite(
                this.connection.getConfigId(), FavoriteType.sobject, sr.getName()));
        // recordCount returns an Object, so a cell can be a number, an empty string, or null.
        config.addColumn("Record Count", ColumnType.number, 150, this::recordCount);
        config.addColumnFull("Plural Label", ColumnType.text, 150, false, SobjectSummary::getLabelPlural, null, null, null);
        config.addColumnFull("Key Prefix", ColumnType.text, 75, false, SobjectSummary::getKeyPrefix, null, null, null);
        config.addColumnFull("Undeletable", ColumnType.boolean_, 100, false, SobjectSummary::isUndeletable, null, null, null);
        config.addColumnFull("Layoutable", ColumnType.boolean_, 100, false, SobjectSummary::isLayoutable, null, null, null);
        // The columns in this block and the later license-checked blocks exist only when package
        // XML is allowed; otherwise the table has no such columns at all.
        if(LicenseGuard.instance.isPackageXmlAllowed()) {
            config.addColumnFull("Compact Layoutable", ColumnType.boolean_, 100, false, SobjectSummary::isCompactLayoutable, null, null, null);
            config.addColumnFull("Search Layoutable", ColumnType.boolean_, 100, false, SobjectSummary::isSearchLayoutable, null, null, null);
        }
        config.addColumnFull("Mergeable", ColumnType.boolean_, 100, false, SobjectSummary::isMergeable, null, null, null);
        config.addColumnFull("Replicateable", ColumnType.boolean_, 100, false, SobjectSummary::isReplicateable, null, null, null);
        config.addColumnFull("Retrieveable", ColumnType.boolean_, 100, false, SobjectSummary::isRetrieveable, null, null, null);
        config.addColumnFull("Searchable", ColumnType.boolean_, 100, false, SobjectSummary::isSearchable, null, null, null);
        config.addColumnFull("Triggerable", ColumnType.boolean_, 100, false, SobjectSummary::isTriggerable, null, null, null);
        config.addColumnFull("Activatable", ColumnType.boolean_, 75, false, SobjectSummary::isActivateable, null, null, null);
        config.addColumnFull("Feed Enabled", ColumnType.boolean_, 100, false, SobjectSummary::isFeedEnabled, null, null, null);
        if(LicenseGuard.instance.isPackageXmlAllowed()) {
            config.addColumnFull("Customizable", ColumnType.boolean_, 100, false, SobjectSummary::isCustomizable, null, null, null);
            config.addColumnFull("Workflow Enabled", ColumnType.boolean_, 100, false, SobjectSummary::isProcessEnabled, null, null, null);
            config.addColumnFull("Process Enabled", ColumnType.boolean_, 100, false, SobjectSummary::isProcessEnabled, null, null, null);
            config.addColumnFull("Auto Activity Capture Enabled", ColumnType.boolean_, 100, false,
                    SobjectSummary::isAutoActivityCaptureEnabled, null, null, null);
            config.addColumnFull("Ever Creatable", ColumnType.boolean_, 100, false, SobjectSummary::isEverCreatable, null, null, null);
            config.addColumnFull("Ever Updatable", ColumnType.boolean_, 100, false, SobjectSummary::isEverUpdatable, null, null, null);
            config.addColumnFull("Ever Deletable", ColumnType.boolean_, 100, false, SobjectSummary::isEverDeletable, null, null, null);
            config.addColumnFull("Master Label", ColumnType.text, 100, false, SobjectSummary::getMasterLabel, null, null, null);
            config.addColumnFull("Internal Sharing Model", ColumnType.text, 100, false, SobjectSummary::getInternalSharingModel, null, null, null);
            config.addColumnFull("External Sharing Model", ColumnType.text, 100, false, SobjectSummary::getExternalSharingModel, null, null, null);
        }
        config.addColumnFull("Deprecated and Hidden", ColumnType.boolean_, 100, false, SobjectSummary::isDeprecatedAndHidden, null, null, null);
        config.addColumn("Details Retrieved", ColumnType.boolean_, 100, sr -> connection.isQueryableObject(sr.getName()));

        if(LicenseGuard.instance.isPackageXmlAllowed()) {
            config.addColumn("Tooling API Object", ColumnType.boolean_, 100, sr -> sr.isToolingApiObject());
            config.addColumn("Tooling API Only Object", ColumnType.boolean_, 100, sr -> sr.isToolingApiOnlyObject());
        }

        // These six stat columns call statCount, which yields null until the object's details have
        // been loaded on this connection. The final "?" argument is passed for each of them.
        config.addColumnFull("Total Fields", ColumnType.number, 100, false, sr -> statCount(sr, SobjectStats::getTotalFields), null, null, "?");
        config.addColumnFull("Standard Fields", ColumnType.number, 100, false, sr -> statCount(sr, SobjectStats::getStandardFields), null, null, "?");
        config.addColumnFull("Custom Fields", ColumnType.number, 100, false, sr -> statCount(sr, SobjectStats::getCustomFields), null, null, "?");
        config.addColumnFull("Parent Fields", ColumnType.number, 100, false, sr -> statCount(sr, SobjectStats::getParentRels), null, null, "?");
        config.addColumnFull("Child Fields", ColumnType.number, 100, false, sr -> statCount(sr, SobjectStats::getChildRels), null, null, "?");
        config.addColumnFull("Record Types", ColumnType.number, 100, false, sr -> statCount(sr, SobjectStats::getRecordTypes), null, null, "?");

        if(LicenseGuard.instance.isPackageXmlAllowed()) {
            config.addColumn("Id", ColumnType.text, 150, SobjectSummary::getId);
            config.addColumn("Namespace", ColumnType.text, 100, SobjectSummary::getNamespace);
            config.addColumn("Created By", ColumnType.text, 100, SobjectSummary::getCreatedByName);
            config.addColumn("Created Date", ColumnType.datetime, 150, SobjectSummary::getCreatedDate);
            config.addColumn("Modified By", ColumnType.text, 100, SobjectSummary::getLastModifiedByName);
            config.addColumn("Modified Date", ColumnType.datetime, 100, SobjectSummary::getLastModifiedDate);
        }

        table = new DatatableViewer<>(parent, config);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Applies the constructor's favorites flag now, because setFavoritesOnly sets the table's
        // filter and needs the table to exist.
        setFavoritesOnly(favoritesOnly);
    }

    private Integer statCount(SobjectSummary sobj, Function<SobjectStats, Integer> func) {
        // getDetailsIfExists is used so that building a cell does not itself fetch details. With
        // no details the column value is null, and the func is never applied.
        SobjectDetails details = connection.getDetailsIfExists(sobj.getName());
        return details == null ? null : func.apply(details.getStats());
    }

    private void fillContextMenu(MenuBuilder menu) {
        // Both the New and Delete actions require a Professional or higher license; Delete also
        // needs at least one selected row.
        if(LicenseGuard.instance.isProfessionalOrAbove()) {
            menu.addAction(UiUtils.createAction("New Objects", () ->
                    new ObjectsEditDialog(UiUtils.getModalShell(), this.connection, null, DialogMode.add).open()));

            if (table.hasSelection() && LicenseGuard.instance.isProfessionalOrAbove()) {
                menu.addAction(UiUtils.createAction("Delete Objects", this::deleteSelectedObjects));
            }
        }

        menu.addSeparator();
        menu.addItem("Refresh Objects List", () -> ExplorerActions.instance.refreshObjectsList(connection));

        // Docs are offered only for a single selected item whose documentation is not blank.
        SobjectSummary sobj = table.getSelectedItem();
        if(sobj != null && Dtils.isNotBlank(sobj.getDocumentation())) {
            menu.addAction(UiUtils.createAction("View Docs", () -> {
                // The cast to Object chooses the showInfo overload that takes an Object.
                UiUtils.showInfo("Object Docs - " + sobj.getName(), (Object) sobj.getDocumentation());
            }));
        }
    }

    private void deleteSelectedObjects() {
        // Only custom data, custom metadata and custom settings objects are kept. Selecting two
        // standard objects and one custom object passes a one-item list to the dialog.
        List<SobjectSummary> customObjects = table.getSelectedItems().stream()
                .filter(r -> r.isCustomDataObject() || r.isCustomMetadata() || r.isCustomSettings())
                .collect(Collectors.toList());

        // When every selected object was filtered out, an error is shown and no dialog opens.
        if(customObjects.isEmpty()) {
            UiUtils.showError("No Objects Selected", "Plese select one or more custom Data/Metadata/Settings objects and try again.");
        } else {
            new ObjectDeleteDialog(UiUtils.getModalShell(), this.connection, customObjects).open();
        }
    }

    private Object recordCount(SobjectSummary sobj) {
        // Returns null when search fields are disabled or the row is null. A negative count
        // becomes an empty string, so -1 shows a blank cell, while 42 is returned as the number
        // 42.
        if(LicenseGuard.instance.isSearchFieldsEnabled() && sobj != null) {
            long size = sobj.getRecordCount();
            if(size < 0) {
                return "";
            }
            return size;
        }
        return null;
    }

    protected void saveSelection(List<SobjectSummary> selectedItems) {
        // An empty selection opens nothing; otherwise the selected API names are handed to
        // ExplorerActions.
        if (!selectedItems.isEmpty()) {
            ExplorerActions.instance.openObjects(connection, Dtils.mapValues(selectedItems, SobjectSummary::getName));
        }
    }

    private void reload() {
        populateTable();
    }

    private void populateTable() {
        FavoritesManager favoritesManager = FavoritesManager.INSTANCE;

        // Passes false, unlike refreshFromServer's true.
        Stream<? extends SobjectSummary> data = connection.getSobjectsList(false).getSobjects().stream();

        // keep only favorites
        if(favoritesOnly) {
            // Favorites are checked against each row's own connection config id, not this
            // composite's connection field.
            data = data.filter(r -> favoritesManager.isFavorite(
                    r.getConnection().getConfigId(), FavoriteType.sobject, r.getName()));
        }

        if(!LicenseGuard.instance.isSoqlEditingEnabled()) {
            // Objects reachable only through the Tooling API are hidden unless SOQL editing is
            // enabled.
            data = data.filter(r -> !r.isToolingApiOnlyObject());
        }

        // The filters run first, and the remaining rows are sorted by UI label before they replace
        // the table's items.
        List<SobjectSummary> list = data
                .sorted(TypeUtils.compare(SobjectSummary::getUILabel))
                .collect(Collectors.toList());
        table.setItems(list);
    }

    private void onSobjectListRefreshed(Event2 event) {
        // Events that arrive before execute has built the table are dropped; execute's own reload
        // fills it later.
        if(table == null) {
            return;
        }

        UiUtils.runOnUiThread(() -> {
            // The composite can be disposed between scheduling and running this block, so disposal
            // is checked again here.
            if (UiUtils.isDisposedOrNull(table)) return;
            populateTable();
            // The items are set first, then refreshAll redraws every row, including computed cells
            // such as Favorite and the stat counts.
            table.refreshAll();
        });
    }

    @Override
    public void dispose() {
        // The subscription is released before the widgets are disposed, so no refresh handler runs
        // for this composite afterwards.
        eventBus.unsubscribe();
        super.dispose();
    }

    /**
     * When passing true, this must be called after buildTable, because it sets the table's filter;
     * passing false changes only the flag.
     */
    public void setFavoritesOnly(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;

        if(favoritesOnly) {
            // set filter to correct one
            DatatableFilter filter = FilterPresets.INSTANCE.objectFilters().stream()
                    .filter(r -> r.getName().contains("Favorite"))
                    .findAny()
                    .orElse(null);

            table.setFilter(filter);
        }
    }
}
