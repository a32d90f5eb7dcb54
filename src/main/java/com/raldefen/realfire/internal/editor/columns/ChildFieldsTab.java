/*
 * Shows the child relationships of one sobject in a filterable table that is built the first time
 * execute runs. execute creates the toolbar, then the table, then starts a fetch; the toolbar has
 * to exist first because the table's message sink writes into it. refreshChildFields loads the
 * object details in a Refresher job, keeps the relationship list in childFields, and hands it to
 * refreshTable on the UI thread, which also reapplies the toolbar's search text. A
 * Sobject_Refreshed event for the same connection and object name starts the same reload.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ChildFieldsTab extends DisposableComposite implements Executable {

    private SalesforceConnection connection;
    private String sobjectName;
    private DatatableViewer<ChildField> table;
    /**
     * Last list fetched by refreshChildFields; it is null until the first job finishes, and
     * refreshTable passes whatever is here to the table.
     */
    private List<ChildField> childFields;
    private ActionToolBar toolbar;
    /**
     * Runs the background loads; every reload goes through it, whether it comes from execute, the
     * reload button or the refresh event.
     */
    private Refresher jobRunner = new Refresher();

    public ChildFieldsTab(Composite parent, SalesforceConnection connection, String sobjectName) {
        super(parent);
        this.connection = connection;
        this.sobjectName = sobjectName;

        // subs comes from DisposableComposite; the handler casts the event data to SobjectDetails,
        // so this event type must carry that type.
        subs.subscribe(EventType.Sobject_Refreshed, e -> onSobjectRefreshed((SobjectDetails)e.getData()));
    }

    private void onSobjectRefreshed(SobjectDetails sobject) {
        // The table check skips events that arrive before execute has built the UI or after
        // disposal; the name comparison ignores case, so "account" matches "Account".
        if(!UiUtils.isDisposedOrNull(table)
            && connection.equals(sobject.getConnection())
            && sobjectName.equalsIgnoreCase(sobject.getName())) {
            // The reload is scheduled on the UI thread and passes false, the same flag as the
            // first load, whereas the reload button passes true.
            UiUtils.runOnUiThread(() -> refreshChildFields(false));
        }
    }

    @Override
    public void execute() {
        // Once the table exists, later calls do nothing, so the UI and the first fetch happen only
        // once.
        if(table == null) {
            createToolbar(this);
            createTable(this);
            refreshChildFields(false);
        }
    }

    private void createToolbar(Composite parent) {
        toolbar = new ActionToolBar(parent);
        toolbar.addReloadItem(() -> refreshChildFields(true));
        toolbar.addSeparator();
        // Each change of search text reloads the stored list into the table and reapplies the
        // filter; it does not fetch again.
        toolbar.addDataSearch(text -> refreshTable());
        toolbar.addSeparator();
        toolbar.addBlankStatusLabel();
    }

    private void createTable(Composite parent) {
        DatatableConfig<ChildField> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName());
        config.setResizable(false);

        // Status messages go to the toolbar label, which is why createToolbar must run before
        // createTable.
        config.setMessageSink(m -> toolbar.setStatusMessage(m));
        config.setActionHandler(this::addContextMenu);
        // Activating rows opens each row's child object in the explorer, with one openObject call
        // per row.
        config.setRowsListener(this::openChildObjects);

        config.setConnection(connection);
        config.setItemLabel("Child Fields");

        config.addColumnWithImage("Child Field", ColumnType.text, 225, ChildField::getRelationshipName, ImageProvider::imageForChildField);
        config.addColumn("Child Object", ColumnType.text, 200, ChildField::getChildSObject);
        config.addColumn("Child Object Field", ColumnType.text, 275, ChildField::getField);
        config.addColumn("Cascade Delete", ColumnType.boolean_, 150, ChildField::isCascadeDelete);
        // Shows the text from UiUtils.yesOrEmpty when the child object summary is known, and "?"
        // when getChildObject returns null.
        config.addColumn("Custom Object", ColumnType.text, 275, x -> {
            SobjectSummary sobject = x.getChildObject();
            if(sobject != null)
                return UiUtils.yesOrEmpty(sobject.isCustomDataObject());
            else
                return "?";
        });

        table = new DatatableViewer<>(parent, config);
    }

    private void openChildObjects(List<ChildField> rows) {
        for (ChildField field : rows) {
            ExplorerActions.instance.openObject(connection, field.getChildSObject());
        }
    }

    private void addContextMenu(MenuBuilder menuBuilder) {
        menuBuilder.addSubmenu("Open Salesforce UI", null, subMenu -> {
            subMenu.addItem("View Page", this::viewPage);
        });
    }

    private void viewPage() {
    }

    private void refreshTable() {
        // Resets the items from the last fetched list and then applies the current search text, so
        // the filter survives each reload.
        table.setItems(childFields);
        table.setFilterText(toolbar.getDataText());
    }

    private void refreshChildFields(boolean refresh) {
        jobRunner.run(this, "Refreshing Child Fields...", monitor -> {
            // Runs inside the job; refresh is true only when the reload button is used. The result
            // replaces childFields before the UI update is queued.
            SobjectDetails details = connection.getObjectDetailsNoCache(sobjectName, refresh);
            this.childFields = details.getChildRelationships();

            UiUtils.runOnUiThread(() -> refreshTable());
        });
    }

}
