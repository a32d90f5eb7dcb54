/*
 * Dialog that edits a caller-supplied DeployOptions object in place. It covers the rollback,
 * ignore-warnings and purge flags as checkboxes, one optional standard transformation in a combo,
 * and test selection through TestOptionsPanel. createDialogArea builds every widget and only then
 * calls loadOptions to copy the stored values into them. On OK the tests panel validates first,
 * and only if it passes does saveOptions write the widget state back into the same DeployOptions
 * instance that getDeployOptions returns. Cancel leaves that object unchanged.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;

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

public class DeployOptionsDialog extends BaseDialog {

    private Button purgeOnDeleteButton;
    private Button ignoreWarningsButton;
    private Button rollbackOnErrorButton;
    /**
     * Caller-owned options object: loadOptions reads it and saveOptions mutates it, but it is
     * never replaced, so the caller sees the edits through its own reference.
     */
    private DeployOptions deployOptions;
    private SalesforceConnection connection;
    private TestOptionsPanel testsPanel;
    private MappedCombo transformationCombo;

    public DeployOptionsDialog(Shell parentShell, SalesforceConnection connection, DeployOptions deployOptions) {
        super(parentShell, DeployOptionsDialog.class.getSimpleName(), true);
        this.connection = connection;
        this.deployOptions = deployOptions;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Deploy Options");
        Composite panel = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(panel, SWT.NONE);
        // The grid has two columns. Each option takes three rows: label plus control, then an
        // empty cell plus the wrapped description, then two empty labels as a spacer. Every row
        // must fill both cells, or the widgets that follow move into the wrong column.
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label rollbackOnErrorLabel = new Label(container, SWT.NONE);
        rollbackOnErrorLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        rollbackOnErrorLabel.setText("Rollback on Error");
        rollbackOnErrorButton = new Button(container, SWT.CHECK);
        // Empty first cell, so the description sits under the checkbox column rather than under
        // the label.
        new Label(container, SWT.NONE);
        Label roDescLabel = new Label(container, SWT.WRAP);
        roDescLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        roDescLabel.setText(
                "If checked, deployment will be rolled back if there is any component failures. If not, it will deploy the successful ones."); //$NON-NLS-1$

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label ignoreWarningsLabel = new Label(container, SWT.NONE);
        ignoreWarningsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        ignoreWarningsLabel.setText("Ignore Warnings");
        ignoreWarningsButton = new Button(container, SWT.CHECK);
        // This default is temporary, because loadOptions runs at the end of createDialogArea and
        // replaces it with the stored value.
        ignoreWarningsButton.setSelection(true);
        new Label(container, SWT.NONE);
        Label iwDescLabel = new Label(container, SWT.WRAP);
        iwDescLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        iwDescLabel.setText(
                "If checked, any warnings will not fail the deployment. Otherwise, any warnings will fail the deployment."); //$NON-NLS-1$

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label purgeOnDeleteLabel = new Label(container, SWT.NONE);
        purgeOnDeleteLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        purgeOnDeleteLabel.setText("Purge on Delete");
        purgeOnDeleteButton = new Button(container, SWT.CHECK);
        new Label(container, SWT.NONE);
        Label podDescLabel = new Label(container, SWT.WRAP);
        podDescLabel.setText("If checked, any components that are deleted will be purged from Recycle Bin.");

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label transformationLabel = new Label(container, SWT.NONE);
        transformationLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        transformationLabel.setText("Transformation");
        
        // The map keys are what the code reads back. "none" means no transformation, and any other
        // key is passed to DeployTransformation.valueOf, so every other key must match an enum
        // constant name exactly. "none" is also the initial selection.
        transformationCombo = new MappedCombo(container, Dtils.mapOf( "none","None" , "profilespermsets_only","Profiles/Permsets Only"), "none");
        new Label(container, SWT.NONE);
        Label trDescLabel = new Label(container, SWT.WRAP);
        trDescLabel.setText(
                "Select one of the standard transformation that can be applied. Profiles/Permsets Only will retrieve as configured but will only deploy Profiles/Permsets.");
        trDescLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        // Tests selection
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        
        Label testsLabel = new Label(container, SWT.NONE);
        testsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        testsLabel.setText("Tests");
        // The panel receives this dialog, and okPressed later hands this dialog to the panel's
        // validate as well.
        testsPanel = new TestOptionsPanel(container, connection, this);
        // The cast assumes the panel uses a GridLayout. Zeroing its margins lines up its contents
        // with the labels in this grid.
        GridLayout testsPanelLayout = ((GridLayout) testsPanel.getLayout());
        testsPanelLayout.marginHeight = 0;
        testsPanelLayout.marginWidth = 0;
        testsPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

        // This must run after every widget is created, because loadOptions dereferences all of
        // them.
        loadOptions();

        return panel;
    }

    /**
     * Only the first transformation in the stored list is shown. For example, a list [X, Y]
     * displays X, and saving afterwards writes back [X] alone.
     */
    private void loadOptions() {
        ignoreWarningsButton.setSelection(deployOptions.isIgnoreWarnings());
        purgeOnDeleteButton.setSelection(deployOptions.isPurgeOnDelete());
        rollbackOnErrorButton.setSelection(deployOptions.isRollbackOnError());
        testsPanel.setDeployOptions(deployOptions);
        
        if(!deployOptions.getStandardTransformations().isEmpty()) {
            // The enum constant name is used as combo text, matching the keys given to the
            // MappedCombo.
            transformationCombo.setText(deployOptions.getStandardTransformations().get(0).name());
        }
    }

    /**
     * Mirror of loadOptions: writes the widget state into the shared DeployOptions.
     */
    private void saveOptions() {
        deployOptions.setIgnoreWarnings(ignoreWarningsButton.getSelection());
        deployOptions.setPurgeOnDelete(purgeOnDeleteButton.getSelection());
        deployOptions.setRollbackOnError(rollbackOnErrorButton.getSelection());
        
        // The tests panel writes its own selection into the options it received through
        // setDeployOptions in loadOptions.
        testsPanel.applyToOptions();
        
        // The text is compared with the key "none", which clears the list to empty rather than
        // null. Any other key becomes a one-element list.
        if(transformationCombo.getText().equals("none")) {
            deployOptions.setStandardTransformations(new ArrayList<>());    
        } else {
            deployOptions.setStandardTransformations(Dtils.listOf(DeployTransformation.valueOf(transformationCombo.getText())));
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    }

    @Override
    protected Point getRfeInitialSize() {
        // Initial width and height in pixels.
        return new Point(700, 572);
    }

    @Override
    protected void okPressed() {
        // When test validation fails, this returns without saving or closing, so the dialog stays
        // open and the options stay unchanged.
        if (!testsPanel.validate(this)) {
            return;
        }
        // Saving has to happen before super.okPressed, which closes the dialog and disposes the
        // widgets that saveOptions reads.
        saveOptions();
        super.okPressed();
    }

    /**
     * This is the same instance passed to the constructor. After OK it holds the edited values.
     */
    public DeployOptions getDeployOptions() {
        return deployOptions;
    }

}
