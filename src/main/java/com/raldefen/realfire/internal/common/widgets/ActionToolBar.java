/*
 * Builds an SWT tool bar from chained add calls: icon buttons, drop-down menu buttons, check
 * items, embedded text fields, other controls, spacers, separators and a status label. Each add
 * call appends a ToolItem, so the order of the calls is the left-to-right order on screen. Text
 * fields are kept in a map by tag, so callers can later read or set their text by that tag. The
 * status label is kept so status and error messages can be written to it. The object picker and
 * filter sections fill their drop-down menus from suppliers each time the arrow is pressed, and
 * the layoutPending flag lets addSeparator skip a second separator in a row.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.DebouncedText;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerSelectionStore;
import com.raldefen.realfire.internal.common.widgets.objectpicker.model.ObjectPickerEntry;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.SystemRunnableJob;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class ActionToolBar extends ToolBar {

    /**
     * Search fields keyed by tag; a blank tag is stored as "default", and a second field with the
     * same tag replaces the map entry while the earlier field stays on the bar.
     */
    private Map<String, Text> textFields = new HashMap<>();
    /**
     * Label that setStatusMessage and showError write to; it stays null until a status label is
     * added, and until then neither method changes the screen.
     */
    private CLabel statusLabel;

    private int slotCount = 1;
    private int spacerCount = 1;

    /**
     * Set to true right after a separator is added and reset by every item-adding method except
     * addSpacer, so addSeparator will not put two separators next to each other.
     */
    private boolean layoutPending = false;
    /**
     * Computed in the constructor, before any item exists.
     */
    private Point preferredSize;
    /**
     * Last normal status text; the timed job in showError writes it back over the error, so it is
     * stored even when no label exists yet.
     */
    private String statusMessage;


    public ActionToolBar(Composite parent) {
        this(parent, true);
    }

    /**
     * The flag chooses the grid data: true lets the bar grab and fill spare horizontal space,
     * false keeps it at its own width on the left.
     */
    public ActionToolBar(Composite parent, boolean fillHorizontal) {
        super(parent, SWT.FLAT | SWT.RIGHT | SWT.SHADOW_OUT);

        if (fillHorizontal) {
            setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 1, 1));
        } else {
            setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, false, 1, 1));
        }

        preferredSize = this.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        setSize(preferredSize);
    }

    public ToolItem addRefreshItem(Consumer<MenuBuilder> menuItems) {
        return addMenuItem("Refresh", "refresh.png", (Runnable) null, menuItems);
    }

    public ToolItem addMenuItem(String tooltip, String icon, Consumer<MenuBuilder> menuItems) {
        return addMenuItem(tooltip, icon, (Runnable) null, menuItems);
    }

    /**
     * With a non-null action, a click on the button body runs the action and only the arrow opens
     * the menu; with a null action, any click opens the menu. The bar is laid out at once so the
     * new item shows.
     */
    public ToolItem addMenuItem(String tooltip, String icon, Runnable action, Consumer<MenuBuilder> menuItems) {
        layoutPending = false;
        ToolItem toolItem = createMenuItem(this, tooltip, icon, action, menuItems);
        layout(true);
        return toolItem;
    }

    /**
     * A call that directly follows another separator is ignored, e.g.
     * addSeparator().addSeparator() gives one separator.
     */
    public ActionToolBar addSeparator() {
        if (layoutPending) return this;

        addSeparatorItem(this);
        layoutPending = true;
        return this;
    }

    /**
     * Adds a 3-pixel gap and leaves layoutPending as it was, so the sequence separator, spacer,
     * separator still gives only one separator.
     */
    public ActionToolBar addSpacer() {
        addSpacerItem(this, 3);
        return this;
    }

    public ToolItem addSettingsItem(Runnable onClick) {
        return addIconItem("thread_view.gif", "Settings", "Shows the settings dilaog", onClick);
    }

    public ToolItem addReloadItem(Runnable action) {
        return addIconItem("refresh.png", "Refresh", "Refreshes the contents of the grid", action);
    }

    public ToolItem addAddItem(Runnable action) {
        return addIconItem("table_row_add.png", "Add", "Adds new rows to the table", action);
    }

    public ToolItem addFilterItem(Runnable action) {
        return addFilterItem(null, "Shows the filter dialog", action);
    }

    public ToolItem addFilterItem(String name, String tip, Runnable action) {
        return addIconItem("filter.png", name, tip, action);
    }

    public ToolItem addEditItem(Runnable action) {
        return addEditItem("Edit", "Edits the selected record", action);
    }

    public ToolItem addEditItem(String name, String tip, Runnable action) {
        return addIconItem("edit.png", name, tip, action);
    }

    public ToolItem addNamedItem(String icon, String tip, Runnable action) {
        return addIconItem(icon, null, tip, action);
    }

    /**
     * Shared path for all the icon buttons below: the icon is loaded from the plugin's icons
     * folder, and a null name or tip becomes an empty string.
     */
    public ToolItem addIconItem(String icon, String name, String tip, Runnable action) {
        layoutPending = false;

        return createToolItem(this, name, tip, icon, action);
    }

    private ToolItem createToolItem(ToolBar toolBar, String name, String tip, String icon, Runnable action) {
        ToolItem toolItem = new ToolItem(toolBar, SWT.NONE);
        toolItem.setText(Dtils.emptyIfNull(name));
        toolItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/" + icon));
        // The action is called on each click without a null check, so a null action fails only
        // when the button is pressed.
        toolItem.addSelectionListener(UiUtils.createSelectionAdapter(s -> action.run()));
        toolItem.setToolTipText(Dtils.emptyIfNull(tip));

        return toolItem;
    }


    public ActionToolBar addStatusLabel(String text) {
        return addStatusLabel(text, 350);
    }

    /**
     * Width is the pixel width of the tool item that holds the label; the label becomes the status
     * target and replaces any earlier one.
     */
    public ActionToolBar addStatusLabel(String text, int width) {
        statusLabel = createLabelItem(this, text, width);
        layoutPending = false;

        return this;
    }

    /**
     * Unlike addStatusLabel, this returns the label without making it the status target, so
     * setStatusMessage and showError never write to it.
     */
    public CLabel createStatusLabel(String text, int width) {
        layoutPending = false;

        return createLabelItem(this, text, width);
    }


    /**
     * Updates the label on the UI thread, so it can be called from background jobs; it also clears
     * any error icon and red color left by showError.
     */
    public void setStatusMessage(String msg) {
        this.statusMessage = msg;

        if (statusLabel == null || UiUtils.isDisposedOrNull(statusLabel)) return;

        UiUtils.runOnUiThread(() -> {
            statusLabel.setText(Dtils.emptyIfNull(msg));
            statusLabel.setImage(null);
            statusLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
        });
    }

    /**
     * Uses a default width of 125 pixels.
     */
    public Text addTextField(String tag, String message, String tip, Consumer<String> action) {
        return addTextField(tag, message, tip, 125, action);
    }

    public Text addTextField(String tag, String message, String tip, int width, Consumer<String> action) {
        Text text = createTextItem(this, message, tip, width, action);
        textFields.put(Dtils.firstNotBlank(tag, "default"), text);
        layoutPending = false;

        return text;
    }

    /**
     * Embeds a control the caller made; SWT accepts it in setControl only if this tool bar is its
     * parent, and width sets the item's width in pixels.
     */
    public ToolItem addControl(Control control, int width) {
        ToolItem toolItem = createControlItem(this, control, width);
        layoutPending = false;

        return toolItem;
    }

    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public String getDefaultText() {
        return getText("default");
    }

    public String getDataText() {
        return getText("data");
    }

    public String getFieldsText() {
        return getText("fields");
    }

    /**
     * Returns the trimmed text of the field stored under tag, e.g. "  abc " gives "abc", or null
     * when no field has that tag or the field was disposed.
     */
    public String getText(String tag) {
        Text text = textFields.get(tag);

        return UiUtils.isDisposedOrNull(text) ? null : text.getText().trim();
    }

    private void addSeparatorItem(ToolBar toolBar) {
        new ToolItem(toolBar, SWT.SEPARATOR);
    }

    /**
     * The menu is built again on every press, because menuItems fills a fresh context menu each
     * time, so it shows the state at the moment of the press.
     */
    private ToolItem createMenuItem(ToolBar parent, String tooltip, String image, Runnable runnable,
                                    Consumer<MenuBuilder> menuItems) {
        ToolItem item = new ToolItem(parent, SWT.DROP_DOWN | SWT.WRAP);
        item.setText(Dtils.emptyIfNull(tooltip));
        item.setImage(UIResources.getImage(image));

        item.addListener(SWT.Selection, e -> {
            // SWT sets detail to ARROW when the drop-down arrow was hit; with no action, the whole
            // button behaves like the arrow.
            if (e.detail == SWT.ARROW || runnable == null) {
                Rectangle rect = item.getBounds();
                // Places the menu under the item's bottom-left corner: bounds are relative to the
                // tool bar, e.g. x=40, y=2, height=22 gives (40, 24), which toDisplay turns into
                // screen coordinates.
                Point pt = parent.toDisplay(new Point(rect.x, rect.y + rect.height));

                MenuManager menuMgr = new MenuManager();
                // The menu's parent is the modal shell from UiUtils, not this tool bar.
                Menu contextMenu = menuMgr.createContextMenu(UiUtils.getModalShell());
                contextMenu.setLocation(pt.x, pt.y);
                contextMenu.setVisible(true);

                // Items are added after the menu is made visible, through a MenuBuilder that wraps
                // both the manager and the menu.
                menuItems.accept(new MenuBuilder(menuMgr, contextMenu));

                // Each opened menu is disposed on the UI thread by a job 60000 ms later, and
                // runQuietly swallows any failure there; nothing else here disposes it.
                UiUtils.scheduleJob("Menu Dispose", true, 60000L,
                        (progressMonitor -> Dtils.runQuietly(() -> UiUtils.runOnUiThread(() -> contextMenu.dispose()))));
            } else {
                runnable.run();
            }
        });

        return item;
    }


    /**
     * A text field takes three tool items: a 2-pixel spacer, a separator item holding a
     * DebouncedText that passes typed text to searchAction, and another 2-pixel spacer.
     */
    private Text createTextItem(ToolBar parent, String message, String tip, int width, Consumer<String> searchAction) {
        addSpacerItem(parent, 2);
        ToolItem item = new ToolItem(parent, SWT.SEPARATOR);
        Text text = new DebouncedText(parent, searchAction);
        text.setMessage(message);
        text.pack();
        item.setWidth(width);
        item.setControl(text);

        addSpacerItem(parent, 2);

        return text;
    }


    /**
     * SWT tool bars hold controls in SEPARATOR items; the item's width, not the control's packed
     * size, decides how much space the control gets.
     */
    private ToolItem createControlItem(ToolBar parent, Control control, int width) {
        ToolItem item = new ToolItem(parent, SWT.SEPARATOR);
        control.pack();
        item.setWidth(width);
        item.setControl(control);

        return item;
    }

    private CLabel createLabelItem(ToolBar parent, String text, int width) {
        ToolItem item = new ToolItem(parent, SWT.SEPARATOR);
        CLabel label = new CLabel(parent, SWT.NONE);
        label.setText(text);
        label.pack();
        item.setWidth(width);
        item.setControl(label);

        return label;
    }

    /**
     * Puts an empty label into a separator item so the item takes up the given width with no
     * visible content.
     */
    private void addSpacerItem(ToolBar parent, int width) {
        ToolItem item = new ToolItem(parent, SWT.SEPARATOR);
        CLabel label = new CLabel(parent, SWT.NONE);
        label.pack();
        item.setWidth(width);
        item.setControl(label);
    }

    public Text addDefaultSearch(Consumer<String> action) {
        return addTextField("default", "Search", "Search for items", action);
    }

    public Text addDataSearch(Consumer<String> action) {
        return addTextField("data", "Search", "Search for records", action);
    }

    public Text addFieldsSearch(Consumer<String> action) {
        return addTextField("fields", "Search Fields", "Search for fields", action);
    }

    /**
     * Null text gives an empty label at the default width of 350 pixels.
     */
    public ActionToolBar addBlankStatusLabel() {
        return addStatusLabel((String) null);
    }

    /**
     * With a blank key, the item starts as selected, or unchecked when selected is null, and
     * nothing is stored. With a key and a null selected, the state comes from the preference under
     * key (false if unset), and onSelect is called once now so the caller starts in step with it.
     * With a key and a non-null selected, that value is used and onSelect is not called.
     */
    public ActionToolBar addCheckboxItem(String icon, String name, String tip, Boolean selected, String key,
                                         Consumer<Boolean> onSelect) {

        ToolItem item = new ToolItem(this, SWT.CHECK);
        item.setText(Dtils.emptyIfNull(name));

        if (Dtils.isBlank(key)) {
            item.setSelection(Dtils.firstNotNull(selected, Boolean.FALSE));

        } else {
            item.setSelection(selected == null ? Preferences.getBoolean(key, false) : selected);

            if (selected == null) {
                onSelect.accept(Preferences.getBoolean(key, false));
            }
        }
        item.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/" + icon));
        // Each toggle stores the new state under key before calling onSelect, so the preference
        // already holds the value the callback receives.
        item.addSelectionListener(UiUtils.createSelectionAdapter(s -> {
            boolean selection = item.getSelection();

            if (Dtils.isNotBlank(key)) {
                Preferences.setBoolean(key, selection);
            }
            onSelect.accept(selection);

        }));

        item.setToolTipText(Dtils.emptyIfNull(tip));
        layoutPending = false;

        return this;
    }

    public ToolItem addSaveItem(Runnable action) {
        return addIconItem("save_edit.gif", "Save", "Saves the changes", action);
    }

    public ToolItem addExecuteItem(Runnable action) {
        return addExecuteItem("Execute", "Executes selection action", action);
    }

    public ToolItem addExecuteItem(String name, String tip, Runnable action) {
        return addIconItem("execute.gif", name, tip, action);
    }

    public ToolItem addDeleteItem(Runnable onDelete) {
        return addDeleteItem("Delete", "Deletes selected records", onDelete);
    }

    public ToolItem addDeleteItem(String name, String tip, Runnable onDelete) {
        return addIconItem("delete_obj.gif", name, tip, onDelete);
    }

    public ToolItem addRunItem(Runnable onRun) {
        return addIconItem("execute.gif", "Run", "Runs selected record", onRun);
    }

    public ToolItem addNewItem(String name, String tip, Runnable onNew) {
        return addIconItem("add_obj.gif", name, tip, onNew);
    }

    public ToolItem addNewRecordItem(Runnable onNew) {
        return addNewItem("New", "Adds new record to the table", onNew);
    }

    public ToolItem addDeleteRowItem(Runnable onDelete) {
        return addIconItem("progress_rem.gif", "Delete", "Deletes selected records", onDelete);
    }

    public ToolItem addMoveUpItem(Runnable moveUp) {
        return addIconItem("move-up.png", "Move Up", "Moves selected records up", moveUp);
    }

    public ToolItem addMoveDownItem(Runnable moveDown) {
        return addIconItem("select_next.png", "Move Down", "Moves selected records down", moveDown);
    }

    public ToolItem addLookupItem(Runnable onLookup) {
        return addIconItem("insp_sbook.gif", null, "Allows you to lookup record", onLookup);
    }

    public ToolItem addCloneItem(Runnable onClone) {
        return addCloneItem("Clones selected records", onClone);
    }

    public ToolItem addCloneItem(String tip, Runnable onClone) {
        return addCopyItem("Clone", tip, onClone);
    }

    public ToolItem addCopyItem(String name, String tip, Runnable onClone) {
        return addIconItem("cpyqual_menu.gif", name, tip, onClone);
    }

    public ToolItem addHelpItem(Runnable onHelp) {
        return addNamedItem("linkto_help.gif", "Shows help associated with content", onHelp);
    }

    public ToolItem addValidateItem(Runnable action) {
        return addIconItem("validate3.png", "Validate", "Validates contents of the table", action);
    }

    /**
     * When no status label exists this does nothing, not even the beep. It writes to the label
     * directly, so unlike setStatusMessage it must be called on the UI thread.
     */
    public void showError(String msg) {
        if (statusLabel == null || UiUtils.isDisposedOrNull(statusLabel)) {
            return;
        }
        UiUtils.beep2();
        UiUtils.showStatusError2(msg);

        statusLabel.setText(Dtils.emptyIfNull(msg));
        statusLabel.setImage(UIResources.getImage("status_error2.png"));
        statusLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));

        // After 15000 ms a job writes the last normal status back, which also resets the icon and
        // color; a blank message keeps the error look until the next status call.
        if (Dtils.isNotBlank(msg)) {
            new SystemRunnableJob(() -> setStatusMessage(statusMessage), true).schedule(15000L);
        }
    }

    /**
     * Writes to the field stored under "default", which addDefaultSearch and untagged addTextField
     * calls create.
     */
    public void setDefaultText(String text) {
        UiUtils.setTextOrEmpty(textFields.get("default"), text);
    }

    public ToolItem addRevertItem(Runnable onRevert) {
        return addUndoItem("Revert", "Reverts the changes from selected records/cells", onRevert);
    }

    public ToolItem addUndoItem(String name, String tip, Runnable onUndo) {
        return addIconItem("undo_edit.gif", name, tip, onUndo);
    }

    //================================================ Object Picker ======================================

    public void selectSingleObject(SalesforceConnection connection, ObjectPickerOptions options,
                                   Supplier<List<SobjectSummary>> currentObjects,
                                   Consumer<List<SobjectSummary>> objects
    ) {
        // Changes the caller's options object, so those options stay single-select if they are
        // reused later.
        options.setMultiSelect(false);
        buildObjectMenu("Select Object", connection, options, currentObjects, objects);
    }

    public void selectMultipleObjects(SalesforceConnection connection, ObjectPickerOptions options,
                                      Supplier<List<SobjectSummary>> currentObjects,
                                      Consumer<List<SobjectSummary>> objects
    ) {
        // Goes through showObjectPicker, which turns multi-select on.
        showObjectPicker("Select Objects", connection, options, currentObjects, objects);
    }

    public void showObjectPicker(String title, SalesforceConnection connection, ObjectPickerOptions options,
                                 Supplier<List<SobjectSummary>> currentObjects,
                                 Consumer<List<SobjectSummary>> objects
    ) {
        // Turns multi-select on in the caller's options, whatever value they had before.
        options.setMultiSelect(true);
        buildObjectMenu(title, connection, options, currentObjects, objects);
    }


    /**
     * Adds one drop-down button. Clicking its body opens the picker dialog, while the arrow lists
     * the current selection and past selections from ObjectPickerSelectionStore, read again on
     * every press.
     */
    private void buildObjectMenu(String label, SalesforceConnection connection, ObjectPickerOptions options,
                                 Supplier<List<SobjectSummary>> currentObjects,
                                 Consumer<List<SobjectSummary>> objects
    ) {
        addMenuItem(label, "object_standard.png", () -> pickObjects(connection, options, currentObjects, objects),
                menuBuilder -> {
                    // The current-selection line and the clear item appear only when the caller
                    // supplied a way to read the current selection.
                    if (currentObjects != null) {
                        List<SobjectSummary> selected = UiUtils.nullToEmptyList(currentObjects.get());

                        if (selected.isEmpty()) {
                            menuBuilder.addNoOpItem("Current Selection: <none>");
                        } else {
                            menuBuilder.addNoOpItem("Current Selection: " + describeSelection(connection, selected));

                            // Clearing passes an empty list through applyObjects, so it is offered
                            // only when the options allow an empty result.
                            if (options.isAllowEmpty()) {
                                menuBuilder.addItem("Clear Current Selection", () -> {
                                    applyObjects(new ArrayList<>(), objects);
                                });
                            }
                        }

                        menuBuilder.addSeparator();
                    }

                    // Multi-select offers each stored history entry as one item that applies all
                    // of its objects together; entries whose objects resolve to nothing through
                    // the connection are skipped.
                    if (options.isMultiSelect()) {
                        List<ObjectPickerEntry> selections = ObjectPickerSelectionStore.INSTANCE.getSelections();

                        for (ObjectPickerEntry selection : selections) {
                            List<SobjectSummary> objs = connection.getSobjectSummaries(selection.getSobjects(), true);

                            if (!objs.isEmpty()) {
                                menuBuilder.addItem(describeSelection(connection, objs), () -> applyObjects(objs, objects));
                            }
                        }

                    } else {
                        // Single-select merges every history entry into one list, removes
                        // duplicates by equals, and offers each object as its own item, e.g.
                        // entries {A, B} and {B, C} give items A, B and C.
                        List<SobjectSummary> objs = new ArrayList<>();
                        List<ObjectPickerEntry> selections = ObjectPickerSelectionStore.INSTANCE.getSelections();

                        for (ObjectPickerEntry selection : selections) {
                            objs.addAll(connection.getSobjectSummaries(selection.getSobjects(), true));
                        }

                        objs = objs.stream().distinct().collect(Collectors.toList());

                        for (SobjectSummary obj : objs) {
                            menuBuilder.addItem(describeSelection(connection, Dtils.listOf(obj)), () ->
                                    applyObjects(Dtils.listOf(obj), objects));
                        }
                    }

                    menuBuilder.addSeparator();
                    menuBuilder.addItem("Clear History", () -> clearObjectHistory());
                });
    }

    private void clearObjectHistory() {
        if (!UiUtils.askQuestion("Clear Object Selection History?",
                "Are you sure you want to clear the Object selection history?")) {
            return;
        }
        ObjectPickerSelectionStore.INSTANCE.clear();
    }

    /**
     * Joins labels with commas and shows at most three: objects A to E give "A, B, C and 2
     * others", three objects give "A, B, C", and an empty list gives an empty string.
     */
    private String describeSelection(SalesforceConnection connection, List<SobjectSummary> selected) {
        int maxDisplay = 3;

        if (selected.size() > maxDisplay) {
            List<List<SobjectSummary>> partition = UiUtils.partition(selected, maxDisplay);
            List<SobjectSummary> samples = partition.get(0);
            return samples.stream().map(s -> s.getUILabel()).collect(Collectors.joining(", ")) +
                    " and " + (selected.size() - maxDisplay) + " others";
        }

        return selected.stream().map(s -> s.getUILabel()).collect(Collectors.joining(", "));
    }

    /**
     * A null from the dialog means it was not confirmed, and nothing happens. An empty result is
     * dropped unless the options allow empty; any other result goes through applyObjects.
     */
    private void pickObjects(SalesforceConnection connection, ObjectPickerOptions options,
                             Supplier<List<SobjectSummary>> currentObjects,
                             Consumer<List<SobjectSummary>> objects
    ) {
        List<SobjectSummary> summaries = openObjectPicker(connection, options, currentObjects);

        if (summaries == null || (!options.isAllowEmpty() && Dtils.isBlank(summaries))) {
            return;
        }
        applyObjects(summaries, objects);
    }

    private List<SobjectSummary> openObjectPicker(SalesforceConnection connection, ObjectPickerOptions options,
                                                  Supplier<List<SobjectSummary>> currentObjects) {
        if (currentObjects != null) {
            // Writes the caller's current objects into options before the dialog is built, which
            // changes the caller's options object.
            options.setSobjects(currentObjects.get());
        }
        ObjectPickerDialog dialog = new ObjectPickerDialog(UiUtils.getModalShell(), connection, options);
        // Any return code other than zero counts as not confirmed and gives null.
        if (!UiUtils.isZero(dialog.open())) {
            return null;
        }
        return dialog.getSelected();
    }


    /**
     * Passes the list to the shared history store before the consumer runs, so every path that
     * applies objects, including history items and clearing, goes through the store.
     */
    private void applyObjects(List<SobjectSummary> summaries, Consumer<List<SobjectSummary>> objects) {
        // Store for future
        ObjectPickerSelectionStore.INSTANCE.addSobjects(summaries);

        objects.accept(summaries);
    }

    //================================================ Filters ======================================

    public void showFilterMenu(List<DatatableFilter> filters,
                               Supplier<DatatableFilter> selectedSupplier,
                               Consumer<DatatableFilter> consumer) {
        // An empty list adds no button at all; the supplier overload below always adds the button,
        // because it reads the list only when the menu opens.
        if (filters.isEmpty()) return;

        showFilterMenu(() -> filters, selectedSupplier, consumer);
    }

    public void showFilterMenu(Supplier<List<DatatableFilter>> filters,
                               Supplier<DatatableFilter> selectedSupplier,
                               Consumer<DatatableFilter> consumer) {
        // With no action and a null label, the button shows only its icon, and any click on it
        // opens the menu.
        addMenuItem(null, "glyph2.gif",
                null, menuBuilder -> {
                    DatatableFilter selected = selectedSupplier.get();

                    // Clearing is offered only while a filter is selected, and it passes null to
                    // the consumer.
                    if (selected != null) {
                        menuBuilder.addItem("Clear Filter: " + selected.getName(), () -> consumer.accept(null));
                        menuBuilder.addSeparator();
                    }

                    List<DatatableFilter> filterList = filters.get();

                    for (DatatableFilter filter : filterList) {
                        // A filter whose name is blank or "-" becomes a separator line instead of
                        // a choice.
                        if (Dtils.isBlank(filter.getName()) || filter.getName().equals("-")) {
                            menuBuilder.addSeparator();
                            continue;

                        }

                        // A filter with children becomes a submenu of those children only, so the
                        // parent itself cannot be picked, and the children's own children are not
                        // listed.
                        if (filter.getChildren().isEmpty()) {
                            menuBuilder.addItem(filter.getName(), () -> consumer.accept(filter));

                        } else {
                            menuBuilder.addSubmenu(filter.getName(), null,
                                    submenu -> {
                                        for (DatatableFilter sf : filter.getChildren()) {
                                            submenu.addItem(sf.getName(), () -> consumer.accept(sf));
                                        }
                                    }
                            );
                        }
                    }
                });
    }

    // Other names under which callers reach the members above.

    public void setStatus(String msg) {
        setStatusMessage(msg);
    }

    public ToolItem addRefreshAction(Runnable action) {
        return addReloadItem(action);
    }

    public ToolItem addRefresh(Runnable action) {
        return addReloadItem(action);
    }

    public Text addFieldSearch(Consumer<String> action) {
        return addFieldsSearch(action);
    }

    public Text addFilter(Consumer<String> action) {
        return addDefaultSearch(action);
    }

    public ActionToolBar addStatusLabel() {
        return addBlankStatusLabel();
    }

    public void addObjectPicker(SalesforceConnection connection, ObjectPickerOptions options,
                                Supplier<List<SobjectSummary>> currentObjects,
                                Consumer<List<SobjectSummary>> objects) {
        // The reports that call this hold a list and ask for one or more objects.
        selectMultipleObjects(connection, options, currentObjects, objects);
    }

    /**
     * The title follows the flag already set on options, and this path does not change that flag.
     */
    public void showObjectPicker(SalesforceConnection connection, ObjectPickerOptions options,
                                 Supplier<List<SobjectSummary>> currentObjects,
                                 Consumer<List<SobjectSummary>> objects) {
        addObjectPicker(options.isMultiSelect() ? "Select Objects" : "Select Object", connection, options,
                currentObjects, objects);
    }

    /**
     * Keeps the multiSelect flag of options as the caller set it.
     */
    public void addObjectPicker(String title, SalesforceConnection connection, ObjectPickerOptions options,
                                Supplier<List<SobjectSummary>> currentObjects,
                                Consumer<List<SobjectSummary>> objects) {
        buildObjectMenu(title, connection, options, currentObjects, objects);
    }

    /**
     * Ends the tool bar with a status label, unless it has one, and lays it out.
     */
    public ActionToolBar build() {
        if (statusLabel == null) {
            addBlankStatusLabel();
        }
        layout(true);
        return this;
    }

    public ToolItem addUnselectItem(Runnable onSelect) {
        return addIconItem("checkbox_unchecked.png", "Unselect", "Unselects highlighted entries", onSelect);
    }

    public ToolItem addSelectItem(Runnable onSelect) {
        return addIconItem("checkbox_checked.png", "Select", "Select highlighted entries", onSelect);
    }
}
