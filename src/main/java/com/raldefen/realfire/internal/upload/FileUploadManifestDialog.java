/*
 * Shows a dialog that collects an upload format, a folder, an optional parent id and an optional
 * extension list, then writes a CSV manifest listing the files under that folder. On OK,
 * validateInput checks the folder, and buildManifest scans it recursively and writes
 * upload-files.csv. The result is then opened in an editor before the dialog closes. The format
 * radio choice decides which column set the CSV uses and whether the parent id goes into ParentId
 * or FolderId.
 */
package com.raldefen.realfire.internal.upload;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvExporter2;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvRow;
import com.raldefen.realfire.internal.ui.MimeTypes;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FileUploadManifestDialog extends BaseDialog {

    private FilePathPicker folderChooser;
    private Button attachmentsButton;
    private Button documentsButton;
    private Text extensionsText;
    private Text parentIdText;

    public FileUploadManifestDialog(Shell parentShell) {
        super(parentShell, "GenerateFileUploadManifestFileDialog", true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("File Upload Manifest Generator");
        Composite composite = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(composite, SWT.NONE);
        // Three columns: labels sit in the first, and each input spans the other two.
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData( new GridData(GridData.FILL_BOTH) );

        Label lblBaseUrl = new Label(container, SWT.NONE);
        lblBaseUrl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblBaseUrl.setText("Format");

        // The two radio buttons fill columns two and three; Attachments starts selected, and
        // okPressed maps its state to the format string.
        attachmentsButton = new Button(container, SWT.RADIO);
        attachmentsButton.setSelection(true);
        attachmentsButton.setText("Attachments");
        documentsButton = new Button(container, SWT.RADIO);
        documentsButton.setText("Documents");

        Label lblUsername = new Label(container, SWT.NONE);
        lblUsername.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblUsername.setText("Attachments Folder");

        folderChooser = new FilePathPicker(container, new FilePickerOptions().setTarget(PickTarget.folder));
        folderChooser.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label lblPasssword = new Label(container, SWT.NONE);
        lblPasssword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblPasssword.setText("Parent Id/Folder Id");

        parentIdText = new Text(container, SWT.BORDER);
        parentIdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label lblOpt = new Label(container, SWT.NONE);
        lblOpt.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblOpt.setText("File Extentions");

        extensionsText = new Text(container, SWT.BORDER);
        extensionsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Empty spacer in the first column so the hint below lines up under the inputs.
        Label lblRole = new Label(container, SWT.NONE);

        Label lblEnvironment = new Label(container, SWT.NONE);
        lblEnvironment.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        lblEnvironment.setText("Comma separated list of extensions. For ex., csv,pdf,png");

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        if(!validateInput())
            return;

        // The picker's path is both the root that is scanned and the folder the manifest is
        // written into.
        File generatedFile = buildManifest(attachmentsButton.getSelection() ? "attachments": "documents",
                folderChooser.getPath(), extensionsText.getText());
        UiUtils.openFileInEditor2(generatedFile.getAbsolutePath());

        // Closing comes last; if building the manifest throws, this call is not reached and the
        // dialog stays open.
        super.okPressed();
    }

    // Writes upload-files.csv into the folder, one row per matching file below it
    private File buildManifest(String format,String filesDir, String fileExts ) {
        File manifestFile = null;

        boolean isAttchments = "attachments".equalsIgnoreCase(format);

        // These lists drive every row index below through indexOf; Id is never filled, and neither
        // are IsPublic and IsIntrenalUseOnly in the documents set.
        List<String> columns;
        if(isAttchments) {
            columns = Dtils.listOf("Id", "Name", "ContentType", "Body", "ParentId");
        } else {
            columns = Dtils.listOf("Id", "Name", "ContentType", "Body", "FolderId", "IsPublic", "IsIntrenalUseOnly");
        }

        File filesRoot = new File(filesDir);

        // When this is blank, the check in the row mapper leaves the parent column empty in every
        // row.
        String parentId = Dtils.nullIfEmpty(parentIdText.getText());
        List<String> extensions = parseExtensions(fileExts);

        // Both filters are TrueFileFilter, so listFiles descends into every subfolder and returns
        // files only. Names starting with a dot are skipped. Any other file passes when no
        // extensions were given or when its lower-cased text after the last dot is in the list;
        // for example, Scan.PDF gives pdf and matches an entry of pdf.
        List<CsvRow> rows = FileUtils.listFiles(filesRoot, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE).stream()
                .filter(file -> !file.getName().startsWith(".") && (extensions.isEmpty() ||
                        extensions.contains(StringUtils.substringAfterLast(file.getPath().toLowerCase(),".") )))
                .map(file -> {
                    CsvRow row = new CsvRow(columns.size());
                    row.setValue(columns.indexOf("Name"), file.getName());
                    // The extension is passed here in its original case, unlike in the filter
                    // above.
                    row.setValue(columns.indexOf("ContentType"), MimeTypes.getMimeTypeForExtension(StringUtils.substringAfterLast(file.getPath(),".")));
                    row.setValue(columns.indexOf("Body"), Dtils.relativize(filesDir, file.getPath()));
                    if(Dtils.isNotBlank(parentId)) {
                        // The attachments columns have ParentId and the documents ones FolderId;
                        // indexOf returns -1 for the absent name, so the branch picks the one that
                        // is present.
                        if(isAttchments) {
                            row.setValue(columns.indexOf("ParentId"), parentId);
                        } else {
                            row.setValue(columns.indexOf("FolderId"), parentId);
                        }
                    }

                    return row;
                })
                .collect(Collectors.toList());

        // The listing above runs before this file is written, so a manifest left by an earlier run
        // is listed as a row when csv passes the extension filter.
        manifestFile = new File(filesDir,"upload-files.csv");
        CsvExporter2 exporter = new CsvExporter2(manifestFile, columns);
        exporter.writeRows(rows, null);
        exporter.close();

        return manifestFile;
    }

    /**
     * Splits on commas, then removes every dot, trims and lower-cases each part; for example "
     * .PDF, png" gives [pdf, png]. Blank input returns an empty list, which the filter treats as
     * accepting every extension.
     */
    private List<String> parseExtensions(String fileExts) {
        if(Dtils.isBlank(fileExts)) {
            return new ArrayList<>();
        }

        // file paths are compared in lower case, so extensions are normalized the same way
        return Arrays.asList(fileExts.split(",")).stream().map(ext -> ext.replace(".", "").trim().toLowerCase()).collect(Collectors.toList());
    }

    /**
     * Only the folder is required; the parent id and extensions may be blank. On failure the error
     * shows in the dialog, the picker gets focus, and okPressed returns without closing.
     */
    private boolean validateInput() {

        if(Dtils.isBlank(folderChooser.getPath())) {
            setErrorMessage("Please specify a valid directory");
            folderChooser.setFocus();
            return false;
        }

        return true;
    }

    @Override
    protected Point getRfeInitialSize() {
        // Starting size of 600 by 300 for this dialog, supplied through the BaseDialog hook.
        return new Point(600, 300);
    }

}
