/*
 * Composite that lists a connection's metadata types in a hierarchical, fully expanded table, with
 * one column per type property. It forwards the first selected row to an optional callback. The
 * constructor only builds the table, and execute fetches and fills it once. When the edition check
 * fails, a notice panel replaces the table and nothing loads.
 */
package com.raldefen.realfire.internal.metadatacomponents;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MetadataTypesTable extends Composite implements Executable {
    private SalesforceConnection connection;
    private DatatableViewer<MetadataType> table;
    /**
     * Set after the first load, so later execute calls do nothing.
     */
    private boolean loaded;
    private Consumer<MetadataType> onSelect;

    public MetadataTypesTable(final Composite parent, SalesforceConnection connection, Consumer<MetadataType> onSelect) {
        super(parent, SWT.NONE);

        this.connection = connection;
        this.onSelect = onSelect;
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        setLayout(UiUtils.createGridLayout(1, 3, 5));
        // Returning here leaves table null, which execute checks before it loads anything.
        if (!LicenseGuard.instance.isRestExplorerEnabled()) {
            new TitledPanel(this, "Metadata Types feature is not available in this edition");
            return;
        }

        DatatableConfig<MetadataType> config = new DatatableConfig<>();
        config.setHierarchical(true);
        config.setExpandChildren(true);
        config.setName(getClass().getCanonicalName());
        config.setRowsListener(this::onTypesSelected);
        config.addColumn("Name", ColumnType.text, 200, (t) -> t.name()).setImageProvider((t) -> UIResources.getImage("metadata_folder.png"));
        config.addColumn("Documentation", ColumnType.text, 200, (t) -> t.getInfo().getDocumentation());
        config.addColumn("Supports Wildcards", ColumnType.boolean_, 100, (t) -> t.getInfo().isSupportsWildCards());
        config.addColumn("Folder", ColumnType.text, 150, (t) -> t.getInfo().getFolder());
        config.addColumn("Extn", ColumnType.text, 150, (t) -> t.getInfo().getExtn());
        config.addColumn("Single File", ColumnType.boolean_, 75, (t) -> t.getInfo().isSingleFile());
        config.addColumn("Single File Name", ColumnType.text, 125, (t) -> t.getInfo().getSingleFileName());
        config.addColumn("Parent", ColumnType.text, 150, (t) -> t.getInfo().getParentName());
        config.addColumn("Has Meta Xml", ColumnType.boolean_, 100, (t) -> t.getInfo().isHasMetaXml());
        config.addColumn("Supports Folders", ColumnType.boolean_, 100, (t) -> t.getInfo().isInFolders());
        // Replaces the layout set above with a zero-margin one for the table.
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        this.setLayout(layout);
        table = new DatatableViewer<>(this, config);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    }

    private void onTypesSelected(List<MetadataType> types) {
        // Only the first selected type is passed on; an empty selection or a missing callback does
        // nothing, as with the dialog's null callback.
        if(!types.isEmpty() && onSelect != null) {
            onSelect.accept(types.get(0));
        }
        
    }

    @Override
    public void execute() {
        if (!loaded && table != null) {
            // Types are fetched from the connection's metadata manager each time this branch runs,
            // which the loaded flag limits to once.
            List<MetadataType> items = this.connection.getMetadataManager().describeMetadata().getTypes();
            // Sorted in place by name before display, so rows appear in name order.
            items.sort(TypeUtils.compare(c -> c.name()));
            table.setItems(items);
            // Expanded after setItems so that the newly added rows open as well.
            table.expandAll();
            loaded = true;
        }
    }

    /**
     * SWT's Composite throws when subclassed outside its own package unless checkSubclass is
     * overridden; the empty body allows this class.
     */
    @Override
    protected void checkSubclass() {
    }
}
