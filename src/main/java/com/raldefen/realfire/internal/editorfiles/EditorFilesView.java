/*
 * Shows the workspace's editor files in a searchable table, with a toolbar and context menu for
 * opening, deleting and merging them. When LicenseGuard reports the package-xml restriction, the
 * constructor shows only a notice panel and returns, so there is no table, no toolbar and no event
 * subscription. Otherwise the list comes from ExplorerActions.listEditorFiles when the view is
 * built, when the reload button is used, after deletions and whenever an EditorFiles_Updated event
 * arrives. Open and delete both act on the table's current selection.
 */
package com.raldefen.realfire.internal.editorfiles;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class EditorFilesView extends MarginDisposableComposite {
    /**
     * Stays null in the license-restricted case, which is why refresh checks it before use.
     */
    private DatatableViewer<EditorFileEntry> fileTable;

    public EditorFilesView(Composite container) {
        super(container);

        if (LicenseGuard.instance.isPackageXmlRestricted()) {
            new TitledPanel(this, "Editor Files feature is available in Essential+ editions");
            return;
        }

        subscriptions.subscribe(EventType.EditorFiles_Updated, this::onFilesUpdated);

        // The search callback built here reads fileTable only when it runs, so creating the
        // toolbar before createTable assigns the field does no harm.
        createToolbar(this);
        createTable(this);

        refresh();
    }

    private void onFilesUpdated(Event2 e) {
        Dtils.runQuietly(() -> refresh());
    }

    private void refresh() {
        if (fileTable == null) return;

        fileTable.setItems(ExplorerActions.instance.listEditorFiles());
    }


    private void createTable(Composite parent) {
        DatatableConfig<EditorFileEntry> tableModel = new DatatableConfig();
        tableModel.setName(getClass().getCanonicalName());
        tableModel.setResizable(false);
        tableModel.setActionHandler(this::fillContextMenu);
        // activating rows opens the selected files
        tableModel.setRowsListener(list -> {
            openSelectedFiles();
        });

        tableModel.addColumnWithImage("File", ColumnType.text, 200, EditorFileEntry::getName, ImageProvider::imageForEditorFile);
        tableModel.addColumn("Type", ColumnType.text, 100, EditorFileEntry::getType);
        tableModel.addColumn("Last Updated At", ColumnType.datetime, 250, EditorFileEntry::getLastModifiedAt);

        fileTable = new DatatableViewer(parent, tableModel);
    }


    private void fillContextMenu(MenuBuilder menuBuilder) {
        menuBuilder.addItem("Open", this::openSelectedFiles);
        menuBuilder.addItem("Delete", this::deleteSelectedFiles);
    }

    private void openSelectedFiles() {
        if (fileTable.getSelectedItems().isEmpty()) return;
        // Each selected entry is mapped to its file's absolute path, and all the paths are opened
        // in one call.
        UiUtils.openFilesInEditor(Dtils.mapValues(fileTable.getSelectedItems(), e -> e.getFile().getAbsolutePath()));
    }

    private void createToolbar(Composite parent) {
        ActionToolBar tbar = new ActionToolBar(parent);
        tbar.addReloadItem(this::onRefresh);
        tbar.addSeparator();
        tbar.addDefaultSearch(text -> fileTable.setFilterText(text));
        tbar.addSeparator();
        tbar.addDeleteItem(this::deleteSelectedFiles);
        tbar.addSeparator();
        tbar.addIconItem("ch_callers.gif", "Merge Files", "Merges the multiple editor files of same type to one", ExplorerActions.instance::mergeEditorFiles);
    }

    private void deleteSelectedFiles() {
        List<EditorFileEntry> list = fileTable.getSelectedItems();

        if (list.isEmpty()) {
            UiUtils.showStatusError2("No files are selected to delete!");
            return;
        }

        // Example: three selected rows give the prompt "Are you sure you want to delete selected 3
        // files?", and answering no leaves every file in place.
        if (!UiUtils.askQuestion("Delete Files?", "Are you sure you want to delete selected " + list.size() + " files?"))
            return;

        // Files are deleted one at a time, and the table is then reloaded so it shows what
        // listEditorFiles returns after the deletions.
        list.forEach(e -> Dtils.deleteFileQuietly(e.getFile()));

        refresh();
    }

    private void onRefresh() {
        refresh();
    }

    /**
     * SWT's Widget.checkSubclass rejects subclasses made outside SWT, so overriding it with an
     * empty body lets this composite subclass be created.
     */
    @Override
    protected void checkSubclass() {
    }
}
