/*
 * Panel listing saved test data profiles in a table, with a context menu for new, duplicate, edit,
 * delete, generate and refresh that delegates to TestDataProfileManager. Editions below
 * Professional see only a notice, with no table and no event subscriptions. Added, updated and
 * deleted profile events reload the table from disk, and the subscriptions are dropped on dispose.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TestDataProfilesComposite extends MarginDisposableComposite {
    private TestDataProfileManager manager = TestDataProfileManager.INSTANCE;
    private EventSubscriptions eventListeners = new EventSubscriptions();
    private DatatableViewer<TestDataProfile> table;

    public TestDataProfilesComposite(Composite parent) {
        super(parent, SWT.NONE);

        // Returning here leaves table null and subscribes to nothing for this instance.
        if (!LicenseGuard.instance.isProfessionalOrAbove()) {
            new TitledPanel(this,
                    "Test Data Generators feature is available in Professional+ edition");
            return;
        }

        createTable(this);
        table.setItems(manager.loadProfiles());

        // Added and deleted profiles both reload the whole list; updates go through a separate
        // handler.
        eventListeners.subscribe(EventType.TestDataProfile_Added, this::onProfilesChanged);
        eventListeners.subscribe(EventType.TestDataProfile_Updated, this::onProfileUpdated);
        eventListeners.subscribe(EventType.TestDataProfile_Deleted, this::onProfilesChanged);
    }

    @Override
    public void dispose() {
        // Unsubscribing before super.dispose keeps later events from reaching a disposed table.
        eventListeners.unsubscribe();
        super.dispose();
    }

    /**
     * SWT's checkSubclass rejects subclasses of its widgets by default; the empty override allows
     * this one.
     */
    @Override
    protected void checkSubclass() {
    }

    @Override
    public boolean setFocus() {
        // Reports focus as taken without moving it to any child.
        return true;
    }

    private void onProfilesChanged(Event2 event) {
        // Also serves the Refresh menu action, which passes null as the event.
        if (UiUtils.isDisposedOrNull(table)) return;

        table.setItems(manager.loadProfiles());
        table.refreshAll();
    }

    private void onProfileUpdated(Event2 event) {
        // Reloads only when the update carries data and a row is selected; unlike
        // onProfilesChanged it does not call refreshAll.
        if (table.isDisposed() || !event.hasData() || table.getSelectedItem() == null) return;

        table.setItems(manager.loadProfiles());
    }

    private void createTable(Composite table) {
        var config = new DatatableConfig<TestDataProfile>();
        config.setName(getClass().getSimpleName());
        config.setActionHandler(this::fillContextMenu);
        // selectFirst is registered as the rows listener and opens the editor for the first
        // profile of any non-empty list it receives.
        config.setRowsListener(this::selectFirst);

        config.addColumn("Name", ColumnType.text, 250, profile -> profile.getName());
        config.addColumn("Locale", ColumnType.text, 100, profile -> profile.getLocale());
        config.addColumn("Created At", ColumnType.datetime, 275, profile -> profile.getCreatedAt());

        this.table = new DatatableViewer<>(table, config);
    }

    private void selectFirst(List<TestDataProfile> profiles) {
        if (!profiles.isEmpty()) {
            manager.openEditor(profiles.get(0));
        }
    }

    public void fillContextMenu(MenuBuilder menu) {
        menu.addAction(UiUtils.createAction("New", () -> manager.openNewEditor()));

        // Duplicate, Edit, Delete and Generate need a selected row; New and Refresh are always
        // offered.
        if (table.hasSelection()) {
            menu.addAction(
                    UiUtils.createAction("Duplicate", () -> manager.duplicate(table.getSelectedItem())));
            menu.addAction(
                    UiUtils.createAction("Edit", () -> manager.openEditor(table.getSelectedItem())));
            menu.addAction(UiUtils.createAction("Delete", () -> manager.delete(table.getSelectedItem())));

            menu.addContribution(new Separator());
            menu.addAction(
                    UiUtils.createAction("Generate", () -> manager.generateCsv(table.getSelectedItem())));
        }

        menu.addContribution(new Separator());
        menu.addAction(UiUtils.createAction("Refresh", () -> onProfilesChanged(null)));
    }
}
