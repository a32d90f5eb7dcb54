/*
 * Panel that lists stored execution history entries in a filterable table above a source viewer
 * showing the selected entry's text. Entries come from ExecutionHistoryService.instance,
 * optionally narrowed to one ScriptType. The list reloads on each ExecutionHistory_Updated event
 * until dispose drops the subscription. Table selection updates the viewer and, through the
 * onSelect consumer, lets the host react. When the license check restricts the feature, only a
 * notice panel is built.
 */
package com.raldefen.realfire.internal.view.executionhistory;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.view.scripts.SavedScriptManager;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ExecutionHistoryView2 extends MarginDisposableComposite {

    private DatatableViewer<ExecutionHistoryItem> table;
    private TMSourceViewer textEditor;

    private ActionToolBar toolBar;
    private ExecutionHistoryService historyStore = ExecutionHistoryService.instance;
    private ScriptType scriptType;
    private EventSubscriptions eventListener = new EventSubscriptions();
    private Consumer<ExecutionHistoryItem> onSelect;

    public ExecutionHistoryView2(Composite parent, ScriptType scriptType, Consumer<ExecutionHistoryItem> onSelect) {
        super(parent, SWT.None);

        // Returning here leaves table, toolBar and textEditor null, which is why getSelectedItem
        // and setFilter check for null.
        if (LicenseGuard.instance.isPackageXmlRestricted()) {
            new TitledPanel(this, "Execution History feature is available in Essential+ editions");
            return;
        }

        this.scriptType = scriptType;
        this.onSelect = onSelect;

        buildToolBar(this);

        SashForm sashComposite = new SashForm(this, SWT.None);
        sashComposite.setOrientation(SWT.VERTICAL);
        sashComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        DatatableConfig<ExecutionHistoryItem> dataTableConfig = new DatatableConfig<>();
        dataTableConfig.setResizable(false);
        dataTableConfig.setName(this.getClass().getSimpleName());
        // The table calls back into this view: fillContextMenu builds the right-click menu,
        // fireSelection passes rows to the host, and updateDetails shows the first selected
        // entry's text.
        dataTableConfig.setActionHandler(this::fillContextMenu);
        dataTableConfig.setRowsListener(this::fireSelection);
        dataTableConfig.setAfterRowsListener(this::updateDetails);
        dataTableConfig.addColumn("Execution Time", ColumnType.datetime, 150, item -> item.getExecutionDatetime());
        dataTableConfig.addColumn("Connection", ColumnType.text, 150, item -> item.getConnection())
            .setBackgroundProvider(item -> ConnectionService.instance.getConnectionColor(item.getConnection()));
        dataTableConfig.addColumn("Type", ColumnType.text, 150, item -> item.getType().getLabel());
        // Counts this run plus the prior ones: an entry with two prior executions shows 3.
        dataTableConfig.addColumn("Executions", ColumnType.number, 100, item -> item.getPriorExecutions().size() + 1);
        dataTableConfig.addColumn("Text", ColumnType.text, 500, item -> item.getText());
        table = new DatatableViewer<>(sashComposite, dataTableConfig);

        textEditor = new TMSourceViewer(sashComposite, true, false);
        // Splits the height roughly two thirds to the table and one third to the viewer (255 and
        // 123 out of 378).
        sashComposite.setWeights(new int[] {255, 123});

        // Runs only after both table and toolBar exist, because loadHistory uses both of them.
        loadHistory(scriptType);

        eventListener.subscribe(EventType.ExecutionHistory_Updated, h -> refresh());
    }

    private void buildToolBar(Composite mainPanel) {
        toolBar = new ActionToolBar(mainPanel);
        toolBar.addDefaultSearch((String t) -> table.setFilterText(t));
        toolBar.addSeparator();
        toolBar.addDeleteItem("Delete", "Deletes selected execution history", this::deleteSelected);
    }

    /**
     * Does nothing without a consumer or for an empty list. Otherwise each selected entry is
     * passed in list order, so a multi-row selection calls the consumer once per row.
     */
    public void fireSelection(List<ExecutionHistoryItem> selection) {
        if (onSelect == null || selection.isEmpty()) {
            return;
        }
        for (ExecutionHistoryItem item : selection) {
            onSelect.accept(item);
        }
    }

    /**
     * Shows only the first selected entry, highlighted for its type's code language, and empties
     * the viewer when nothing is selected.
     */
    public void updateDetails(List<ExecutionHistoryItem> selection) {
        if (!selection.isEmpty()) {
            textEditor.setTextForLanguage(selection.get(0).getType().getCodeLanguage(),
                selection.get(0).getText());
        } else {
            textEditor.setText("");
        }
    }

    @Override
    public void dispose() {
        // Drops the event subscription so that updates arriving after disposal no longer call
        // refresh on this view.
        eventListener.unsubscribe();
        super.dispose();
    }

    /**
     * A null scriptType keeps every entry. Afterwards the toolbar's current search text is applied
     * again, so a reload keeps the user's filter.
     */
    private void loadHistory(ScriptType scriptType) {
        List<ExecutionHistoryItem> historyItems = historyStore.getItems().stream()
            .filter((i) -> scriptType == null || i.getType().equals(scriptType))
            .collect(Collectors.toList());
        table.setItems(historyItems);
        table.setFilterText(toolBar.getDefaultText());
    }

    /**
     * Runs through UiUtils.runOnUiThread and checks the table first, since the event can arrive
     * after the view has been disposed. The viewer is then emptied.
     */
    private void refresh() {
        UiUtils.runOnUiThread(() -> {
            if (!UiUtils.isDisposedOrNull(table)) {
                loadHistory(scriptType);
                textEditor.setText("");
            }
        });
    }

    /**
     * Adds nothing when no row is selected. Save as Script looks up the connection by the name
     * stored on the first selected entry and uses that entry's text.
     */
    private void fillContextMenu(MenuBuilder menuManager) {
        ExecutionHistoryItem selectedItem = table.getSelectedItem();
        if (selectedItem != null) {
            menuManager.addAction(
                UiUtils.createAction("Execute", "execute.gif",
                    () -> ExplorerActions.instance.openExecutionHistory(table.getSelectedItems())));
            menuManager.addContribution(new Separator());
            menuManager.addAction(UiUtils.createAction("Copy to Editor", () -> fireSelection(table.getSelectedItems())));
            menuManager.addAction(UiUtils.createAction("Save as Script", () -> SavedScriptManager.instance
                .createScript(ConnectionService.instance.findConnectionByName(selectedItem.getConnection()),
                    table.getSelectedItem().getText())));
            menuManager.addSeparator();

            menuManager.addItem("Delete", () -> deleteSelected());
            menuManager.addContribution(new Separator());
            menuManager.addAction(UiUtils.createAction("View Execution Dates",
                () -> UiUtils.showInfo("Executions", getExecutionDates())));
        }
    }

    /**
     * Lists the latest execution first, then the prior ones in stored order, one formatted date
     * per line. For example, an entry with two prior runs gives three lines.
     */
    private String getExecutionDates() {
        List<String> dates = table.getSelectedItem().getPriorExecutions().stream()
            .map(d -> UiUtils.formatDatetime(d)).collect(Collectors.toList());
        dates.add(0, UiUtils.formatDatetime(table.getSelectedItem().getExecutionDatetime()));
        return dates.stream().collect(Collectors.joining("\n"));
    }

    @Override
    protected void checkSubclass() {
    }

    @Override
    public boolean setFocus() {
        return UiUtils.setFocusQuietly(table);
    }

    /**
     * Asks for confirmation, showing the number of selected rows, before removing them from the
     * store. The first entry left in the store is then selected and shown, or the selection and
     * viewer are cleared if nothing remains, and finally all rows are refreshed.
     */
    public void deleteSelected() {
        List<ExecutionHistoryItem> selectedItems = table.getSelectedItems();
        if (selectedItems.isEmpty()) {
            return;
        }
        boolean confirm = UiUtils.askQuestion("Delete selected items?",
            "Are you sure you want to delete selected " + selectedItems.size() + " history items?");
        if (!confirm) {
            return;
        }
        historyStore.removeItems(selectedItems);

        if (!historyStore.getItems().isEmpty()) {
            table.setSelectedItem(historyStore.getItems().get(0));
            textEditor.setText(historyStore.getItems().get(0).getText());
        } else {
            table.clearSelection();
            textEditor.setText("");
        }
        table.refreshAll();
    }

    /**
     * Null when the feature is restricted and the table was never built.
     */
    public ExecutionHistoryItem getSelectedItem() {
        return table == null ? null : table.getSelectedItem();
    }

    /**
     * Ignored when the feature is restricted. Otherwise it keeps the toolbar search box and the
     * table filter in step.
     */
    public void setFilter(String text) {
        if (toolBar == null) {
            return;
        }
        toolBar.setDefaultText(text);
        table.setFilterText(text);
    }
}
