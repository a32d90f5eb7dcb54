/*
 * Lists stored backups in a table and lets the user open, delete or restore them, take a new
 * backup, refresh the list, or edit sync settings. The table is built in createDialogArea and
 * filled by refreshBackups. The context menu and buttons read it through its selection, and each
 * action that changes the set of backups ends by refreshing it. If the saved settings have no
 * machine name, the settings dialog is opened while this dialog's content is being built.
 * Restoring a backup closes the dialog as if OK had been pressed.
 */
package com.raldefen.realfire.internal.sync;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.sync.RealfireBackupEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.sync.model.SyncSettings;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ManageBackupsDialog extends BaseDialog {
    
    /**
     * Created in createTable before refreshBackups first fills it; the menu and button handlers
     * assume it exists.
     */
    private DatatableViewer<RealfireBackupEntry> backupTable;

    // Constructor
    public ManageBackupsDialog(Shell parentShell) {
        super(parentShell, "ManageBackupsDialog", true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Set the dialog title
		setTitle("Manage Realfire Backups and Restore");

        Composite container = (Composite) super.createDialogArea(parent);
        
        // Create a composite inside the dialog area with a layout
        Composite dialogArea = new Composite(container, SWT.NONE);
        dialogArea.setLayout(new GridLayout(1, false)); // Single column layout
		dialogArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Group holding the backups table
        Group group = new Group(dialogArea, SWT.NONE);
        group.setText("Available Backups");
        group.setLayout(UiUtils.createSingleColumnLayout());
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        // Add a basic table to the group
        createTable(group);
        
        // Must come after createTable, since it writes into backupTable.
        refreshBackups();

        SyncSettings settings = BackupService.instance.loadSettings();

        // A blank machine name is taken to mean sync is not yet configured; SyncSettingsDialog
        // refuses to save without one.
        if(Dtils.isBlank(settings.getMachineName())) {
            //Show Sync Settings if not configured
            new SyncSettingsDialog(UiUtils.getModalShell()).open();
        }

        return container;
    }

    // Creates the backups table
    private void createTable(Group group) {
        DatatableConfig<RealfireBackupEntry> config = new DatatableConfig<>();

        config.setName(this.getClass().getCanonicalName());
        // fillContextMenu builds the menu and adds the item actions only when a row is selected.
        config.setActionHandler(this::fillContextMenu);

        config.addColumn("Name", ColumnType.text, 100, (RealfireBackupEntry entry) -> entry.getName());
        config.addColumn("Realfire Version", ColumnType.text, 275, (RealfireBackupEntry entry) -> entry.getVersion());
        config.addColumn("Machine Name", ColumnType.text, 275, (RealfireBackupEntry entry) -> entry.getMachineName());
        config.addColumn("Created At", ColumnType.text, 275, (RealfireBackupEntry entry) -> entry.getCreatedAt());

        backupTable = new DatatableViewer<>(group, config);
    }

    private void fillContextMenu(MenuBuilder menu) {

        menu.addContribution(new Separator());

        if (backupTable.hasSelection()) {
            // Open acts on a single selected item, while Delete and Restore read the full
            // selection.
            menu.addAction(UiUtils.createAction("Open", () -> BackupService.instance.openBackup(backupTable.getSelectedItem())));
            menu.addAction(UiUtils.createAction("Delete", () -> deleteSelected()));
            menu.addAction(UiUtils.createAction("Restore", () -> restoreSelected()));
        }
    }

    private void deleteSelected() {

        List<RealfireBackupEntry> selectedItems = backupTable.getSelectedItems();

        // With nothing selected it returns early and also skips the refresh below.
        if (selectedItems.isEmpty()) {
            return;
        }

        if (UiUtils.askQuestion("Deleted Selected Backups?",
                "Are you sure you want to deleted selected [" + selectedItems.size() + "] backups?")) {

            // The progress total is the number of backups and each deletion advances it by one;
            // for example, three selected backups give three steps.
            UiUtils.runWithProgress("Deleting Backup Entries", selectedItems.size(), monitor -> {
                selectedItems.forEach(backup -> {
                    BackupService.instance.deleteBackup(backup);
                    monitor.worked(1);
                });
            });
        }

        // Runs whether the user confirmed or declined, so the table matches the store in both
        // cases.
        refreshBackups();
    }

    private void restoreSelected() {

        List<RealfireBackupEntry> selectedItems = backupTable.getSelectedItems();

        // Restore needs exactly one backup; zero or several selected backups show an error and
        // leave the dialog open.
        if (selectedItems.size() != 1) {
            UiUtils.showError("Select one Backup", "Please select one backup which you want to restore to.");
            return;
        }

        RealfireBackupEntry selected = selectedItems.get(0);
        BackupService.instance.restoreBackup(selected);

        // Closes the dialog with the OK result once the restore call has returned.
        super.okPressed();
    }

    // Close button and backup action buttons
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK id carries the Close label, so the default button simply closes the dialog.
        createButton(parent,IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);

        // Ids 995 to 999 only need to differ from each other and from the standard ids. The base
        // JFace Dialog does nothing for unknown ids, so the listener attached here does all the
        // work.
        createButton(parent, 999, "Sync Settings", false)
                .addSelectionListener( UiUtils.createSelectionAdapter((e) -> new SyncSettingsDialog(UiUtils.getModalShell()).open()));

        // Refreshes after the backup call whatever the outcome of the prompt, so a new entry shows
        // at once.
        createButton(parent, 998, "Backup Now", false)
                .addSelectionListener( UiUtils.createSelectionAdapter((e) -> { BackupService.instance.createBackupWithPrompt(); refreshBackups();}));

        createButton(parent, 997, "Refresh Backups", false)
                .addSelectionListener( UiUtils.createSelectionAdapter((e) -> refreshBackups()));

        createButton(parent, 996, "Delete Backups", false)
                .addSelectionListener( UiUtils.createSelectionAdapter((e) -> deleteSelected()));

        createButton(parent, 995, "Restore Backup", false)
                .addSelectionListener( UiUtils.createSelectionAdapter((e) -> restoreSelected()));
    }

    private void refreshBackups() {
        // Fetches the list inside a progress dialog, then replaces all rows in the table with the
        // result.
        List<RealfireBackupEntry> entries = UiUtils.runWithProgressResult("Refreshing Backups", -1, (m)-> BackupService.instance.listBackups());
        backupTable.setItems(entries);
    }

    // Initial size of the dialog
    @Override
    protected Point getRfeInitialSize() {
        return new Point(800,500);
    }
}
