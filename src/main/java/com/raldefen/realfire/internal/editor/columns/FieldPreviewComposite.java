/*
 * Panel that lists sample Id and value pairs for one field of one object, fetched from the
 * connection on demand. For the free edition, or for a field the connection reports as not
 * previewable, the constructor shows a message panel instead and leaves table null. loadIfNeeded
 * fetches only the first time, loadValues fetches on every call, and both do nothing while table
 * is null. The fetch runs with a progress monitor, and the table is filled on the UI thread.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.FieldPreviewValue;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FieldPreviewComposite extends Composite {

    private String objectName;
    private String fieldName;
    private SalesforceConnection connection;
    private DatatableViewer<FieldPreviewValue> table;
    private List<FieldPreviewValue> values;

    public FieldPreviewComposite(Composite parent, SalesforceConnection connection, String objectName, String fieldName) {
        super(parent, SWT.NONE);

        this.connection = connection;
        this.objectName = objectName;
        this.fieldName = fieldName;

        // Grid layout that holds either the message panel or the table added below, which uses
        // fill grid data.
        this.setLayout(UiUtils.createGridLayout(1, 0, 0));

        // Checkout free edition
        if(LicenseService.instance.isFreeEdition()) {
            new TitledPanel(this, "Field Preview Values is not available in " + LicenseService.instance.getProductName() + " edition");
            return;
        }

        if(!connection.isFieldPreviewable(objectName, fieldName)) {
            new TitledPanel(this, "Field Preview Values is not available for this field");
            return;
        }

        DatatableConfig<FieldPreviewValue> config = new DatatableConfig<>();
        config.setSelectable(true);
        config.setName(getClass().getCanonicalName());
        config.addColumn("Id", ColumnType.text, 150, FieldPreviewValue::getId);
        config.addColumn("Value", ColumnType.text, 700, FieldPreviewValue::getValue);

        table = new DatatableViewer<>(this, config);
        table.setLayoutData(UiUtils.createFillGridData());
    }

    protected void checkSubclass() {
    }

    public void loadIfNeeded() {
        // values stays null until the first fetch stores a result, so later calls skip the reload;
        // an empty result is not null and also counts as loaded.
        if(values == null)
            loadValues();
    }

    public void loadValues() {
        // table is null when the constructor showed a message panel instead of building it.
        if(table == null) return;

        UiUtils.runWithProgress(this, "Fetching Field Values...", monitor -> {
            // The fetched list is stored in values before the table is filled on the UI thread.
            values = connection.getFieldPreview(objectName, fieldName, monitor);
            UiUtils.runOnUiThread(() -> table.setItems(values));
        });
    }
}
