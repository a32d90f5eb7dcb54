/*
 * Lists the validation rules of one sobject in a filterable table that is built on the first
 * execute, and only for professional or higher licenses. When the check fails, a notice panel is
 * added and table stays null, so the check runs again on each later execute. Otherwise the toolbar
 * comes first, because the table's message sink writes to it, and refreshRules loads the records
 * in a Refresher job and shows them on the UI thread, reapplying the search text. No rows listener
 * is configured; the context menu opens the selected rules by record id.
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
import com.raldefen.realfire.internal.connection.model.query.ValidationRuleRecord;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ValidationRulesTab extends MarginDisposableComposite implements Executable {

    private SalesforceConnection connection;
    private String sobjectName;
    private DatatableViewer<ValidationRuleRecord> table;
    /**
     * Last result of refreshRules; it is null until the first job completes.
     */
    private List<ValidationRuleRecord> rules;
    private ActionToolBar toolbar;
    private Refresher jobRunner = new Refresher();

    public ValidationRulesTab(Composite parent, SalesforceConnection connection, String sobjectName) {
        super(parent);
        this.connection = connection;
        this.sobjectName = sobjectName;
    }

    @Override
    public void execute() {
        // Once the table exists, later calls do nothing.
        if(table == null) {
            // On failure nothing else is built, so toolbar and table stay null.
            if(!LicenseGuard.instance.isProfessionalOrAbove()) {
                new TitledPanel(this, "Validation Rules Widget is available in Profressional+ editions");
                return;
            }

            createToolbar(this);
            createTable(this);
            refreshRules(false);
        }
    }

    private void createToolbar(Composite parent) {
        toolbar = new ActionToolBar(parent);
        // The reload button passes true; the first load from execute passes false.
        toolbar.addReloadItem(() -> refreshRules(true));
        toolbar.addSeparator();
        // Search changes only reload the stored list and filter it, without fetching.
        toolbar.addDataSearch(text -> refreshTable());
        toolbar.addSeparator();
        toolbar.addBlankStatusLabel();
    }

    private void createTable(Composite parent) {
        DatatableConfig<ValidationRuleRecord> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName());
        config.setResizable(false);

        // Status messages go to the toolbar label, which must already exist.
        config.setMessageSink(m -> toolbar.setStatusMessage(m));
        config.setActionHandler(this::addContextMenu);

        config.setConnection(connection);
        config.setItemLabel("Validation Rules");

        // Every row shows the same image.
        config.addColumnWithImage("Name", ColumnType.text, 300, ValidationRuleRecord::getValidationName,
            record -> UIResources.getImage("custom_labels_validate.png"));
        config.addColumn("Namespace", ColumnType.text, 75, ValidationRuleRecord::getNamespace);
        config.addColumn("Active", ColumnType.boolean_, 50, ValidationRuleRecord::isActive);
        config.addColumn("Error Display Field", ColumnType.text, 150, ValidationRuleRecord::getErrorDisplayField);
        config.addColumn("Error Message", ColumnType.text, 150, ValidationRuleRecord::getErrorMessage);
        config.addColumn("Description", ColumnType.text, 150, ValidationRuleRecord::getDescription);
        config.addColumn("Created By", ColumnType.text, 150, ValidationRuleRecord::getCreatedByName);
        config.addColumn("Created Date", ColumnType.datetime, 150, ValidationRuleRecord::getCreatedDate);
        config.addColumn("Modified By", ColumnType.text, 150, ValidationRuleRecord::getModifiedByName);
        config.addColumn("Modified Date", ColumnType.datetime, 150, ValidationRuleRecord::getModifiedDate);

        table = new DatatableViewer<>(parent, config);
    }

    private void addContextMenu(MenuBuilder menuBuilder) {
        menuBuilder.addSubmenu("Open Salesforce UI", null, subMenu -> {
            subMenu.addItem("View Page", this::openSelected);
        });
    }

    private void openSelected() {
        // Opens one page for each selected rule, using its record id as the path.
        for (ValidationRuleRecord rule : table.getSelectedItems()) {
            connection.openPath(rule.getId());
        }
    }

    private void refreshTable() {
        // Resets the items from the last fetch and then applies the current search text, so the
        // filter survives each reload.
        table.setItems(rules);
        table.setFilterText(toolbar.getDataText());
    }

    private void refreshRules(boolean refresh) {
        jobRunner.run(this, "Refreshing Validation Rules...", monitor -> {
            // Runs inside the job and stores the result before the table update is queued on the
            // UI thread.
            rules = connection.getObjectManager().getValidationRules(sobjectName, refresh, monitor);
            UiUtils.runOnUiThread(() -> refreshTable());
        });
    }
}
