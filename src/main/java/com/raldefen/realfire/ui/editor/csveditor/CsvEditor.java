/*
 * Wraps a csveditor2 grid as an Eclipse editor part. init turns the input into a File, records it
 * in the recent files and sets the title. Grid changes fire the dirty property on the UI thread,
 * and the grid's completion callback triggers doSave. Whether a save writes anything depends on
 * LicenseGuard. doSaveAs points the grid at a new file, saves through doSave and retitles the
 * part.
 */
package com.raldefen.realfire.ui.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.editor.csveditor2.CsvOptions;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.RfeEditorPart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * CSV file editor backed by a csveditor2 CsvEditor grid. The file is resolved in init, which runs before
 * createPartControl.
 */
public class CsvEditor extends RfeEditorPart {

    public static final String ID = "com.raldefen.realfire.ui.editor.csveditor.CsvEditor";

    private File file;
    private com.raldefen.realfire.internal.editor.csveditor2.CsvEditor csvDatagrid;
    private IEditorInput fileInput;

    public CsvEditor() {
    }

    @Override
    public void createPartControl(Composite parent) {

        MarginDisposableComposite container = new MarginDisposableComposite(parent, 0);
        try {
            // The change listener hops to the UI thread because firePropertyChange must run there.
            // The completion listener saves with a null monitor, and the grid is built with
            // read-only set.
            CsvOptions options = new CsvOptions().setChangeListener(dirty -> UiUtils.runOnUiThread(this::updateDirty))
                .setCompletionListener(() -> doSave(null)).setReadOnly(true);
            csvDatagrid = new com.raldefen.realfire.internal.editor.csveditor2.CsvEditor(container, this.file, options);

        } catch (Exception e) {
            // Any failure while building the grid is rethrown unchecked, so part creation aborts.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setFocus() {
        UiUtils.setFocusQuietly((Control) csvDatagrid);
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        if (!LicenseGuard.instance.isCsvEditingAllowed()) {
            // When CSV editing is not allowed, pending changes are dropped instead of written, and
            // the dirty state is refreshed so the editor shows as clean.
            csvDatagrid.clearChanges();
            updateDirty();
            return;
        }

        csvDatagrid.saveFile(monitor);
    }

    @Override
    public void doSaveAs() {
        // The suggested name prefixes the current one, so data.csv is offered as copy-data.csv.
        String path = UiUtils.chooseSaveFile("copy-" + file.getName(), "csv");
        // A blank path means no file was chosen, and nothing changes.
        if (Dtils.isNotBlank(path)) {
            this.file = new File(path);

            // The grid is retargeted before doSave so the write goes to the new path. That write
            // is still subject to the license check in doSave.
            this.csvDatagrid.setSource(file);
            doSave(null);

            updatePartName();
            RecentFiles.instance.add(path);
        }
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        // The input is kept here and returned by getEditorInput, and setInput is never called.
        this.fileInput = input;

        // Only these two input kinds set file. Both are converted through their URI to a local
        // File.
        if (this.fileInput instanceof FileStoreEditorInput) {
            this.file = Paths.get(((FileStoreEditorInput) this.fileInput).getURI()).toFile();
        } else if (this.fileInput instanceof FileEditorInput) {
            this.file = Paths.get(((FileEditorInput) this.fileInput).getURI()).toFile();
        }

        setSite(site);

        RecentFiles.instance.add(Dtils.getAbsolutePath(this.file));
        updatePartName();
    }

    private void updatePartName() {
        setPartName(this.file.getName());
        try {
            // The tooltip shows the canonical path, and falls back to the absolute path if
            // resolving it throws an IOException.
            setTitleToolTip(this.file.getCanonicalFile().toString());
        } catch (IOException e) {
            setTitleToolTip(Dtils.getAbsolutePath(this.file));
        }
    }

    @Override
    public boolean isDirty() {
        // Before createPartControl, or after dispose, there is no grid, so the editor reports
        // itself as clean.
        if (csvDatagrid == null) {
            return false;
        }

        return csvDatagrid.hasChanges();
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    @Override
    public boolean isSaveOnCloseNeeded() {
        // Returning true makes the workbench offer a save when a dirty editor closes.
        return true;
    }

    @Override
    public IEditorInput getEditorInput() {
        return this.fileInput;
    }

    @Override
    public void dispose() {
        if (csvDatagrid != null) {
            csvDatagrid.dispose();
            // Clearing the field lets isDirty report clean after disposal and keeps dispose from
            // running twice on the grid.
            csvDatagrid = null;
        }
        super.dispose();
    }

    private void updateDirty() {
        firePropertyChange(ISaveablePart.PROP_DIRTY);
    }
}
