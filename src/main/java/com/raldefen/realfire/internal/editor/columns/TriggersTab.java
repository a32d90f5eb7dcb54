/*
 * Lists the Apex triggers of one sobject in a filterable table that is built on the first execute,
 * and only for professional or higher licenses. When the license check fails, execute shows a
 * notice panel and table stays null, so each later execute runs the check again. Otherwise the
 * toolbar is created before the table, whose message sink writes into it, and refreshTriggers
 * loads the records in a Refresher job and shows them on the UI thread, reapplying the search
 * text. Activating rows asks the explorer to refresh the matching trigger source files, and the
 * context menu opens the selected triggers by record id.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class TriggersTab extends MarginDisposableComposite implements Executable {

    private SalesforceConnection connection;
    private String sobjectName;
    private DatatableViewer<ApexTriggerRecord> table;
    /**
     * Last result of refreshTriggers; it is null until the first job completes, and refreshTable
     * passes it on as it is.
     */
    private List<ApexTriggerRecord> triggers;
    private ActionToolBar toolbar;
    private Refresher jobRunner = new Refresher();

    public TriggersTab(Composite parent, SalesforceConnection connection, String sobjectName) {
        super(parent);
        this.connection = connection;
        this.sobjectName = sobjectName;
    }

    @Override
    public void execute() {
        // Once the table exists, later calls do nothing.
        if(table == null) {
            // On failure nothing else is built, so toolbar and table both stay null.
            if(!LicenseGuard.instance.isProfessionalOrAbove()) {
                new TitledPanel(this, "Triggers Widget is available in Profressional+ editions");
                return;
            }

            createToolbar(this);
            createTable(this);
            refreshTriggers(false);
        }
    }

    private void createToolbar(Composite parent) {
        toolbar = new ActionToolBar(parent);
        // The reload button passes true; the first load from execute passes false.
        toolbar.addReloadItem(() -> refreshTriggers(true));
        toolbar.addSeparator();
        // Search changes only reload the stored list and filter it, without fetching.
        toolbar.addDataSearch(text -> refreshTable());
        toolbar.addSeparator();
        toolbar.addBlankStatusLabel();
    }

    private void createTable(Composite parent) {
        DatatableConfig<ApexTriggerRecord> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName());
        config.setResizable(false);

        // Table status messages go to the toolbar label created just before.
        config.setMessageSink(m -> toolbar.setStatusMessage(m));
        config.setActionHandler(this::addContextMenu);
        // Activated rows go to exportTriggerSources as a list.
        config.setRowsListener(this::exportTriggerSources);

        config.setConnection(connection);
        config.setItemLabel("Triggers");

        // Every row shows the same image, whatever the record holds.
        config.addColumnWithImage("Name", ColumnType.text, 300, ApexTriggerRecord::getName,
            record -> UIResources.getImage("inher_co.gif"));
        config.addColumn("Namespace", ColumnType.text, 75, ApexTriggerRecord::getNamespace);
        config.addColumn("Status", ColumnType.text, 50, ApexTriggerRecord::getStatus);
        // Valid and Api Version are shown as text columns, while the event flags that follow use
        // boolean columns.
        config.addColumn("Valid", ColumnType.text, 50, ApexTriggerRecord::isValid);
        config.addColumn("Api Version", ColumnType.text, 50, ApexTriggerRecord::getApiVersion);
        config.addColumn("Before Insert", ColumnType.boolean_, 100, ApexTriggerRecord::isBeforeInsert);
        config.addColumn("After Insert", ColumnType.boolean_, 100, ApexTriggerRecord::isAfterInsert);
        config.addColumn("Before Update", ColumnType.boolean_, 100, ApexTriggerRecord::isBeforeUpdate);
        config.addColumn("After Update", ColumnType.boolean_, 100, ApexTriggerRecord::isAfterUpdate);
        config.addColumn("Before Delete", ColumnType.boolean_, 100, ApexTriggerRecord::isBeforeDelete);
        config.addColumn("After Delete", ColumnType.boolean_, 100, ApexTriggerRecord::isAfterDelete);
        config.addColumn("After Undelete", ColumnType.boolean_, 100, ApexTriggerRecord::isAfterUndelete);
        config.addColumn("Created By", ColumnType.text, 150, ApexTriggerRecord::getCreatedByName);
        config.addColumn("Created Date", ColumnType.datetime, 150, ApexTriggerRecord::getCreatedDate);
        config.addColumn("Modified By", ColumnType.text, 150, ApexTriggerRecord::getModifiedByName);
        config.addColumn("Modified Date", ColumnType.datetime, 150, ApexTriggerRecord::getModifiedDate);

        table = new DatatableViewer<>(parent, config);
    }

    private void exportTriggerSources(List<ApexTriggerRecord> classes) {
        // Maps each record to a relative path, for example a trigger named AccountTrigger becomes
        // "triggers/AccountTrigger.trigger", and passes the whole list in a single refreshFiles
        // call.
        ExplorerActions.instance.refreshFiles(connection, classes.stream()
            .map(t -> "triggers/" + t.getName() + ".trigger")
            .collect(Collectors.toList()));
    }

    private void addContextMenu(MenuBuilder menuBuilder) {
        menuBuilder.addSubmenu("Open Salesforce UI", null, subMenu -> {
            subMenu.addItem("View Page", this::openSelected);
        });
    }

    private void openSelected() {
        // Opens one page for each selected trigger, using the record id as the path.
        for (ApexTriggerRecord trigger : table.getSelectedItems()) {
            connection.openPath(trigger.getId());
        }
    }

    private void refreshTable() {
        // Resets the items from the last fetch and then applies the current search text.
        table.setItems(triggers);
        table.setFilterText(toolbar.getDataText());
    }

    private void refreshTriggers(boolean refresh) {
        // The fetch runs in the Refresher job and passes refresh through to getApexTriggers. The table
        // is updated on the UI thread, because SWT widgets may only be touched from that thread.
        jobRunner.run(this, "Refreshing Triggers...", monitor -> {
            triggers = connection.getObjectManager().getApexTriggers(sobjectName, refresh, monitor);
            UiUtils.runOnUiThread(() -> refreshTable());
        });
    }
}
