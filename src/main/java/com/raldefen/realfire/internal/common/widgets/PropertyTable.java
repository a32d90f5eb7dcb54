/*
 * Shows name/value pairs in a searchable two-column table. A map is first turned into a Property
 * list. The list is then sorted by name in place and handed to a DatatableViewer. The viewer has a
 * text Name column and a Value column that shows Boolean values as a checked or unchecked image
 * instead of text. Text typed in the search bar is passed to the viewer's filter.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PropertyTable extends MarginDisposableComposite {
    private DatatableViewer<Property> table;
    private SalesforceConnection connection;

    public PropertyTable(Composite parent, SalesforceConnection connection, Map<String, Object> items) {
        this(parent, connection, toProperties(items));
    }

    public PropertyTable(Composite parent, SalesforceConnection connection, List<Property> items) {
        super(parent, SWT.NONE);
        this.connection = connection;
        // The search callback reads the table field only when text is typed. That happens after
        // buildTable has assigned the field, so creating the bar first is fine and places it above
        // the table.
        addSearchBar(this);
        buildTable(this);
        // Sorts the caller's list in place. An unmodifiable list would throw
        // UnsupportedOperationException here.
        Collections.sort(items);
        this.table.setItems(items);
    }

    private void addSearchBar(Composite parent) {
        new ActionToolBar(parent).addDefaultSearch(text -> table.setFilterText(text));

    }

    private static List<Property> toProperties(Map<String, Object> items) {
        List<Property> properties = new ArrayList<>();
        // The map's iteration order does not matter, because the constructor sorts the result by
        // name.
        for(String name : items.keySet()) {
            properties.add(new Property().setName(name).setValue(items.get(name)));
        }
        return properties;
    }

    private void buildTable(Composite parent) {
        DatatableConfig<Property> config = new DatatableConfig<>();
        config.setConnection(connection);
        config.setResizable(false);
        // Uses the runtime class, so a subclass gets its own configuration name.
        config.setName(this.getClass().getCanonicalName());
        config.setActionHandler(this::onChanged);
        config.addColumn("Name", ColumnType.text, 275, p->p.getName());
        config.addColumnWithImage("Value", ColumnType.text, 500, p->{
            // Boolean values get empty text so that only their image shows. UILabelProvider values
            // show their UI label, and any other value is returned as-is.
            if(p.getValue() instanceof  Boolean) {
                return "";
            } else if (p.getValue() instanceof UILabelProvider) {
                return ((UILabelProvider) p.getValue()).getUILabel();
            } else {
                return p.getValue();
            }
        }, p-> (p.getValue() instanceof Boolean) ? Dtils.isTrue((Boolean)p.getValue()) ? UIResources.getImageChecked() : UIResources.getImageUnchecked() : null);

        table = new DatatableViewer<>(parent, config);
    }

    private void onChanged(MenuBuilder builder) {

    }

    @Override
    protected void checkSubclass() {
        // disable
    }
}
