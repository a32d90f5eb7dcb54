/*
 * Wraps a DatatableViewer that lists UserRecord rows with name, connection, status, contact,
 * license and profile columns, and leaves the behaviour to three callbacks passed in by its
 * creator. The filter callback becomes the table's message sink, the selection callback becomes
 * its rows listener, and the optional menu callback fills its context menu. setUsers, setFilter
 * and getSelectedUsers then feed and read the viewer.
 */
package com.raldefen.realfire.internal.userpicker;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.ImageProvider;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class UserPickerTable extends MarginDisposableComposite {
    private DatatableViewer<UserRecord> table;
    private DatatableConfig<UserRecord> tableModel;
    private Consumer<String> filterListener;
    private Consumer<List<UserRecord>> selectionListener;
    /**
     * May be null, in which case this table adds nothing to the context menu.
     */
    private Consumer<MenuBuilder> menuContributor;

    public UserPickerTable(Composite parent, Consumer<String> filterListener, Consumer<List<UserRecord>> selectionListener, Consumer<MenuBuilder> menuContributor) {
        super(parent, SWT.NONE);
        this.filterListener = filterListener;
        this.selectionListener = selectionListener;
        this.menuContributor = menuContributor;

        // The table is built during construction, so the public methods can be called as soon as
        // the constructor returns.
        createTable();
    }

    private void createTable() {
        this.tableModel = new DatatableConfig();
        tableModel.setResizable(false);
        tableModel.setMessageSink(filterListener);
        tableModel.setRowsListener(selectionListener);
        tableModel.setItemLabel("Users");
        // The menu goes through contributeMenu rather than straight to the contributor, so a null
        // contributor is tolerated.
        tableModel.setActionHandler(this::contributeMenu);

        tableModel.addColumnWithImage("Name", ColumnType.text, 200,
                UserRecord::getName,
                ImageProvider::imageForUser);

        // The connection column shows the name of each row's connection, read through
        // getConnection.
        tableModel.addColumn("Connection", ColumnType.text, 100, r -> r.getConnection().getName());
        tableModel.addColumn("Active", ColumnType.boolean_, 50, UserRecord::getActive);
        tableModel.addColumn("Email", ColumnType.text, 100, UserRecord::getEmail);
        tableModel.addColumn("Username", ColumnType.text, 100, UserRecord::getUsername);
        tableModel.addColumn("Title", ColumnType.text, 100, UserRecord::getTitle);
        tableModel.addColumn("Division", ColumnType.text, 50, UserRecord::getDivision);
        tableModel.addColumn("License", ColumnType.text, 100, UserRecord::getLicense);
        tableModel.addColumn("Profile", ColumnType.text, 100, UserRecord::getProfileName);

        table = new DatatableViewer(this, tableModel);
    }

    private void contributeMenu(MenuBuilder menuBuilder) {
        if (menuContributor != null) menuContributor.accept(menuBuilder);
    }

    public void setUsers(List<UserRecord> users) {
        table.setItems(users);
    }

    public void setFilter(String sampleFilter) {
        table.setFilterText(sampleFilter);
    }

    public List<UserRecord> getSelectedUsers() {
        return table.getSelectedItems();
    }

    /**
     * Passes focus requests on the composite to the viewer and returns its result.
     */
    @Override
    public boolean setFocus() {
        return table.setFocus();
    }
}
