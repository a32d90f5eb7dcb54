/*
 * Modal dialog that gathers export settings and runs a DataExportWriter when OK is pressed. It
 * shows a destination file picker (only for file output), a format combo, a delimiter field that
 * FormatSelectionListener enables only for TEXT, a line-ending combo and a button that opens a
 * checked tree for choosing columns. The listener and label-provider classes of this package read
 * or change its format combo, delimiter field and column choice. On OK it either copies to the
 * clipboard or writes the file, asking before overwriting, then records the file as recent and
 * opens it in an editor.
 */
package com.raldefen.realfire.internal.common.export;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.CheckedTreeDialog;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class ExportDataDialog<T> extends BaseDialog {
    /**
     * Built only when not exporting to the clipboard and null otherwise; okPressed reads it only
     * on the file branch.
     */
    private FilePathPicker destinationWidget;
    /**
     * Package-visible so FormatSelectionListener can enable, disable and focus it.
     */
    Text delimiterText;
    private ComboViewer lineEndingViewer;
    /**
     * Package-visible so FormatSelectionListener can read the chosen format.
     */
    ComboViewer formatViewer;
    private List<DataTableColumn<T>> allColumns;
    /**
     * Starts as the same list as allColumns, so every column is exported until the user picks a
     * subset in selectColumns.
     */
    private List<DataTableColumn<T>> selectedColumns;
    private List<T> rows;
    private boolean toClipboard;

    public ExportDataDialog(Shell parentShell, List<T> rows, List<DataTableColumn<T>> columns, boolean toClipboard) {
        super(parentShell, "ExportDataDialog", true);
        this.rows = rows;
        this.allColumns = columns;
        this.selectedColumns = columns;
        this.toClipboard = toClipboard;
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite contents = (Composite) super.createDialogArea(parent);
        DisposableComposite composite = new DisposableComposite(contents, SWT.NONE);

        setTitle("Export Data");
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/export_wiz.gif"));
        setMessage("Select options and Click 'Ok' to complete the action");

        // A clipboard export has no destination, so the group is left out.
        if (!toClipboard) {
            Group destGroup = new Group(composite, SWT.NONE);
            destGroup.setText("Destination");
            destGroup.setLayout(new GridLayout(1, false));
            destGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

            destinationWidget = new FilePathPicker(destGroup,
                    new FilePickerOptions().setMode(DialogMode2.save).setInitialValue("datatable-export"));
            destinationWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        }

        Group optionsGroup = new Group(composite, SWT.NONE);
        optionsGroup.setText("Options");
        // The grid fills four cells per row, left to right: the format link and combo then the
        // delimiter label and field, then line encoding with two empty cells, then columns with
        // two more; the empty labels keep each row aligned.
        optionsGroup.setLayout(new GridLayout(4, false));
        optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Link link = new Link(optionsGroup, SWT.NONE);
        link.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        link.setText("<A HREF=\"http://code.google.com/p/data-exporter/\">Format</A>");
        formatViewer = new ComboViewer(optionsGroup, SWT.READ_ONLY);
        formatViewer.setContentProvider(new ArrayContentProvider());
        formatViewer.setLabelProvider(new FormatLabelProvider(this));
        formatViewer.setInput(ExportFormat.values());
        // CSV is preselected, which fits the delimiter field starting disabled.
        UiUtils.setSelectedElement(formatViewer, ExportFormat.CSV);

        Combo c = formatViewer.getCombo();
        c.addSelectionListener(new FormatSelectionListener(this));

        c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label l = new Label(optionsGroup, SWT.NONE);
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        l.setText("Delimiter");

        delimiterText = new Text(optionsGroup, SWT.BORDER);
        // Disabled at first because CSV is the default format; FormatSelectionListener enables it
        // only when TEXT is chosen.
        delimiterText.setEnabled(false);

        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        // A width hint of 15 keeps the delimiter field narrow.
        gd.widthHint = 15;
        delimiterText.setLayoutData(gd);

        l = new Label(optionsGroup, SWT.NONE);
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        l.setText("Line Encoding");
        lineEndingViewer = new ComboViewer(optionsGroup, SWT.READ_ONLY);
        lineEndingViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        lineEndingViewer.setContentProvider(new ArrayContentProvider());
        lineEndingViewer.setLabelProvider(new LineEndingLabelProvider(this));
        lineEndingViewer.setInput(LineSeparatorType.values());
        // NATIVE is the default line separator.
        UiUtils.setSelectedElement(lineEndingViewer, LineSeparatorType.NATIVE);

        // Two empty cells finish the second row so the Columns label starts the third.
        new Label(optionsGroup, SWT.NONE);
        new Label(optionsGroup, SWT.NONE);

        l = new Label(optionsGroup, SWT.NONE);
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        l.setText("Columns");

        Button button = new Button(optionsGroup, SWT.NONE);
        button.addSelectionListener(new ColumnsButtonListener(this));
        button.setText("Select Columns");

        // for spacing
        new Label(optionsGroup, SWT.NONE);
        new Label(optionsGroup, SWT.NONE);
        return contents;
    }

    /**
     * Opens a checked tree offering all columns with the current selection checked; only a return
     * code of 0, the OK code, replaces selectedColumns, so cancelling keeps the earlier choice.
     */
    protected void selectColumns() {
        CheckedTreeDialog dialog = new CheckedTreeDialog(getParentShell(), "Select Columns",
                "Select the columns to be included in the export.", allColumns, selectedColumns);
        if (UiUtils.isZero(dialog.open())) {
            selectedColumns = dialog.getSelectedItems();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(700, 400);
    }

    @Override
    protected void okPressed() {
        // Uses the columns as chosen at this moment.
        DataExportWriter<T> writer = new DataExportWriter<>(rows, selectedColumns);
        ExportFormat format = (ExportFormat) UiUtils.getSelectedElement(formatViewer);
        // The delimiter field starts empty and is disabled for CSV, so CSV takes the comma its
        // name and the writer's ".csv" ask for; the typed delimiter is for TEXT.
        String delimiter = format == ExportFormat.CSV ? "," : delimiterText.getText();
        // A clipboard export always prints headers.
        if (toClipboard) {
            writer.exportToString(format, delimiter, getLineSeparator(), true);
        } else {
            // Adds the format's extension before the existence check, so the check and the write
            // see the same file name.
            String path = withExtension(format, destinationWidget.getPath());
            File file = new File(path);
            if (file.exists()) {
                // Declining returns without super.okPressed, so the dialog stays open for another
                // path.
                if (!UiUtils.askQuestion("Overwrite?",
                        UiUtils.formatMessage("File {0} already exists. Overwrite the file?",
                                new Object[] { Dtils.getAbsolutePath(file) }))) {
                    return;
                }
            }
            writer.export(format, delimiter, getLineSeparator(), path);
            // Reached only after export returns; a failure leaves write as a SystemException and
            // skips recording, opening and closing the dialog.
            RecentFiles.instance.addFile(file);
            UiUtils.openFileInEditor2(path);
        }
        super.okPressed();
    }

    private String withExtension(ExportFormat format, String path) {
        // Takes the text after the last dot of the format's extension and hands it to
        // Dtils.ensureSuffix with a leading dot.
        return Dtils.ensureSuffix(path, "." + StringUtils.substringAfterLast(format.getExtension(), "."));
    }

    /**
     * Reads the line separator chosen in the combo, NATIVE unless the user changed it.
     */
    protected LineSeparatorType getLineSeparator() {
        return (LineSeparatorType) UiUtils.getSelectedElement(lineEndingViewer);
    }
}
