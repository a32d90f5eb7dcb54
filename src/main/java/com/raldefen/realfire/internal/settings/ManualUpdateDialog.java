/*
 * Lets the user stage a product update from an update file or http address plus an optional
 * updater file, by filling a CheckVersionResponse and an UpdateInfo and handing them to
 * UpdateStarter.stageUpdate. okPressed runs validateInputs first and only on success calls
 * startUpdate and closes; on failure an error message is shown and the dialog stays open. Only the
 * update path is checked, while a blank updater path falls back to defaultUpdaterUrl.
 */
package com.raldefen.realfire.internal.settings;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.license.common.update.CheckVersionResponseStatus;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.dialogs.UpdateInfo;
import com.raldefen.realfire.internal.dialogs.UpdateStarter;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ManualUpdateDialog extends BaseDialog {

    private FilePathPicker updaterFileChooser;
    private FilePathPicker updateFileChooser;
    /**
     * Used by startUpdate whenever the updater picker is left blank.
     */
    private String defaultUpdaterUrl = "https://downloads.example/updater/updater-3.1.0.jar";

    public ManualUpdateDialog(Shell parentShell) {
        super(parentShell, "RfeTitleAreaDialog", true);
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage("Specify the update and updater url you would have received from support team and click ok.");
        setTitle("Manual Product Update");
        Composite mainContainer = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(mainContainer, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label updaterFilLabel = new Label(container, SWT.NONE);
        updaterFilLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        updaterFilLabel.setText("Updater File");

        // Both pickers are set to open a single file; startUpdate and validateInputs read the
        // chosen path back through getPath.
        updaterFileChooser = new FilePathPicker(container, new FilePickerOptions()
                .setMode(DialogMode2.open).setTarget(PickTarget.file));
        updaterFileChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label updateFileLabel = new Label(container, SWT.NONE);
        updateFileLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        updateFileLabel.setText("Update File");

        updateFileChooser = new FilePathPicker(container, new FilePickerOptions()
                .setMode(DialogMode2.open).setTarget(PickTarget.file));
        updateFileChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        return mainContainer;

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(700, 400);
    }

    @Override
    protected void okPressed() {
        // Validation has to pass first, since startUpdate derives the version from the update file
        // name and wraps both paths in File objects without checking them again.
        if (!validateInputs()) {
            return;
        }

        startUpdate();
        super.okPressed();
    }

    private void startUpdate() {
        String updateFile = updateFileChooser.getPath();
        // A blank updater path falls back to the built-in default, so only the update file is
        // mandatory.
        String updaterFile = Dtils.firstNotBlank(updaterFileChooser.getPath(), defaultUpdaterUrl);
        // The version is the text between "realfire-" and the next "-" in the base name, e.g.
        // "/tmp/realfire-2.4.1-win.zip" gives base name "realfire-2.4.1-win" and version "2.4.1";
        // a name without both markers yields null.
        String newVersion = StringUtils.substringBetween(FilenameUtils.getBaseName(updateFile), "realfire-", "-");
        CheckVersionResponse newVersionResponse = new CheckVersionResponse();
        newVersionResponse.setLatestVersion(newVersion);
        // The response is marked as an available full release with manualInstall false, and the
        // chosen paths go in as the update and updater download URLs.
        newVersionResponse.setManualInstall(false);
        newVersionResponse.setReleaseType("full");
        newVersionResponse.setStatus(CheckVersionResponseStatus.available);
        newVersionResponse.setUpdateDownloadUrl(updateFile);
        newVersionResponse.setUpdaterDownloadUrl(updaterFile);

        UpdateInfo info = new UpdateInfo();
        info.setNewVersion(newVersionResponse);
        // The same strings are also wrapped in File objects, including the default updater and any
        // http address, as constructing a File does not require the path to exist.
        info.setUpdateFile(new File(updateFile));
        info.setUpdaterFile(new File(updaterFile));
        info.setManual(false);

        // stageUpdate receives the assembled info; okPressed closes the dialog right after this
        // returns.
        UpdateStarter.stageUpdate(info);
    }

    private boolean validateInputs() {
        if (Dtils.isBlank(updateFileChooser.getPath())) {
            setErrorMessage("Please specify valid update file");
            return false;
        }
        else if (!updateFileChooser.getPath().startsWith("http") && !new File(updateFileChooser.getPath()).exists()) {
            setErrorMessage("Specified update file doesn't exist");
            return false;
        }
        return true;
    }
}
