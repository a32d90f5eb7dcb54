/*
 * An editor for the full name, description, namespace prefix and version of a metadata Package.
 * createDialogArea builds four label/text rows and then fills them from the package through
 * loadFields. On OK, saveFields writes the texts back into that same package object before the
 * dialog closes. Cancel never calls saveFields, so the package keeps its values.
 */
package com.raldefen.realfire.internal.packagexml;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.sforce.soap.metadata.Package;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to edit package properties
 * 
 */
public class PackagePropertiesDialog
        extends BaseDialog {
    
    /**
     * Never null after construction, so loadFields and saveFields do not need null checks on it.
     */
    private Package metadataPackage;
    
    private Text fullNameText;
    private Text descriptionText;
    private Text namespaceText;
    private Text versionText;

    /**
     * Dialog to enter package details
     * @param shell
     * @param pkg existing package object, can be null to add new
     */
    public PackagePropertiesDialog(Shell shell, Package pkg) {
        super(shell, PackagePropertiesDialog.class.getSimpleName(), true);
        // Falls back to a new empty Package when pkg is null. The fallback is built even when pkg
        // is given, because arguments are evaluated before the call.
        this.metadataPackage = Dtils.firstNotNull(pkg, new Package());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Package Properties");
        Composite container = (Composite) super.createDialogArea(parent);
        
        {
            // Two-column grid pairing each right-aligned label with a text field that stretches
            // horizontally.
            Composite parentContainer = new Composite(container, SWT.NONE);
            GridLayout gl_parentContainer = new GridLayout(2, false);
            parentContainer.setLayout(gl_parentContainer);
            parentContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            {
                Label label = new Label(parentContainer, SWT.NONE);
                label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                label.setText("Full Name");
            }
            {
                fullNameText = new Text(parentContainer, SWT.BORDER);
                fullNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            }
            {
                Label label = new Label(parentContainer, SWT.NONE);
                label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                label.setText("Description");
            }
            {
                descriptionText = new Text(parentContainer, SWT.BORDER);
                descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            }
            {
                Label label = new Label(parentContainer, SWT.NONE);
                label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                label.setText("Namespace");
            }
            {
                namespaceText = new Text(parentContainer, SWT.BORDER);
                namespaceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            }
            {
                Label label = new Label(parentContainer, SWT.NONE);
                label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                label.setText("Version");
            }
            {
                versionText = new Text(parentContainer, SWT.BORDER);
                versionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            }
        }
        // Runs only after all four Text widgets exist, because loadFields writes into them.
        loadFields();
        return container;
    }


    /**
     * SWT Text.setText rejects null, so missing package properties are shown as empty strings.
     */
    private void loadFields() {
        fullNameText.setText(Dtils.emptyIfNull(metadataPackage.getFullName()));
        descriptionText.setText(Dtils.emptyIfNull(metadataPackage.getDescription()));
        namespaceText.setText(Dtils.emptyIfNull(metadataPackage.getNamespacePrefix()));
        versionText.setText(Dtils.emptyIfNull(metadataPackage.getVersion()));
    }
    
    /**
     * The reverse of loadFields: a field left empty sets its property to null rather than to an
     * empty string, so a load and save with no edits leaves null properties null.
     */
    private void saveFields() {
        metadataPackage.setDescription(Dtils.nullIfEmpty(descriptionText.getText()));
        metadataPackage.setFullName(Dtils.nullIfEmpty(fullNameText.getText()));
        metadataPackage.setNamespacePrefix(Dtils.nullIfEmpty(namespaceText.getText()));
        metadataPackage.setVersion(Dtils.nullIfEmpty(versionText.getText()));
    }
    
    @Override
    protected void okPressed() {
        // Copies the field values into the package before super.okPressed closes the dialog and
        // disposes the widgets.
        saveFields();
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(450, 300);
    }

}
