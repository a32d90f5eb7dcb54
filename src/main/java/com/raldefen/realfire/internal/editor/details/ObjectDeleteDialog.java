/*
 * Shows a confirmation dialog for deleting the chosen objects: it lists their labels sorted one
 * per line, offers a purge checkbox, and on confirmation deletes them as CustomObject metadata
 * through the connection's metadata manager. The OK button runs the deletion under a progress
 * runner. A blank result shows a success message and closes the dialog. Any other result text is
 * shown as an error and the dialog stays open. After a successful deletion the connection's object
 * list is requested again with the flag true.
 */
package com.raldefen.realfire.internal.editor.details;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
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

/**
 * Dialog to delete the Objects and show the status after delete
 */
public class ObjectDeleteDialog extends BaseDialog {
    private SalesforceConnection connection;
    /**
     * The list is only read here; its size feeds the title, the progress text and the success
     * message.
     */
    private List<SobjectSummary> selectedObjects;

    private SourceEditor summaryText;
    private Button purgeCheckbox;

    public ObjectDeleteDialog(Shell shell, SalesforceConnection connection, List<SobjectSummary> selectedObjects) {
        super(shell, "ObjectDeleteDialog", true);

        this.connection = connection;
        this.selectedObjects = selectedObjects;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Composite connectionPanel = new ConnectionPanel(area, this.connection);
        connectionPanel.setLayout(new GridLayout(1, false));
        connectionPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label label = new Label(connectionPanel, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        label.setText("Please check the list of Objects, set options and confirm to delete.");

        this.summaryText = new SourceEditor(connectionPanel, true, true, false);

        purgeCheckbox = new Button(connectionPanel, SWT.CHECK);
        purgeCheckbox.setText("Purge Deleted Objects");

        // Example: three objects on a connection named "Dev" give the title "Delete Objects - 3
        // objects from Dev".
        setTitle("Delete Objects - " + selectedObjects.size() + " objects from " + connection.getName());
        setMessage("Check and confirm to delete objects");

        // This must run after summaryText is created above, because updateSummary writes into it.
        updateSummary();

        return area;
    }

    private void updateSummary() {
        // Labels are sorted in natural string order and joined with newlines, so labels "B" and
        // "A" become "A\nB".
        String summary = selectedObjects.stream()
                .map(r -> r.getUILabel())
                .sorted()
                .collect(Collectors.joining("\n"));
        summaryText.setText(summary);
    }

    @Override
    protected void okPressed() {
        // The string this returns is whatever deleteObjects returned: null on success, or the
        // deployment's error details on failure.
        String error = UiUtils.runWithProgressResult("Deleting " + selectedObjects.size() + " Objects from " + connection.getName(),
                -1,
                this::deleteObjects);

        if(Dtils.isBlank(error)) {
            // A single object gets a singular message; otherwise the count is included, for
            // example "3 objects have been deleted successfully".
            if (selectedObjects.size() == 1) {
                UiUtils.showInfoDialog("Object Deleted", "Object has been deleted successfully");
            } else {
                UiUtils.showInfoDialog("Objects Deleted", selectedObjects.size() + " objects have been deleted successfully");
            }
            super.okPressed();
        } else {
            // The dialog is not closed here, so the user can change the purge option and confirm
            // again.
            UiUtils.showError("Error Deleting Objects", error);
        }
    }

    private String deleteObjects(IProgressMonitor monitor) {
        // API names, not the display labels shown in the summary, are what the deletion needs.
        List<String> objectNames = selectedObjects.stream()
                .map(r -> r.getName())
                .collect(Collectors.toList());

        DeployOptions options = new DeployOptions();
        // Rollback on error together with a single package sends all objects in one deployment, so
        // one failure leaves none deleted.
        options.setRollbackOnError(true);
        options.setSinglePackage(true);
        // The checkbox is read through callOnUiThread because this method runs under the progress
        // runner rather than directly in the UI handler.
        options.setPurgeOnDelete(UiUtils.callOnUiThread(() -> purgeCheckbox.getSelection()));

        DeployResult deployResult = connection.getMetadataManager()
                .deleteMetadata(MetadataType.CustomObject, objectNames, options, monitor);

        if (!deployResult.isSuccess()) {
            return deployResult.getErrorDetails();
        } else {
            // Requests the object list again with true so other views do not keep listing the
            // deleted objects.
            connection.getSobjectsList(true);
            return null;
        }
    }


    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The destructive action is the default button, labelled "Yes, Delete".
        createButton(parent, IDialogConstants.OK_ID, "Yes, Delete", true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 500);
    }


}
