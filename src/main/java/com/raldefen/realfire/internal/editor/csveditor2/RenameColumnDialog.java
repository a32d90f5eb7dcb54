/*
 * Modal dialog that asks for a new column name, checks it when OK is pressed and, if it is valid,
 * keeps the trimmed name for getNewName; after a cancel, getNewName returns null. The duplicate
 * check only considers the other columns, so the column being renamed never counts as a clash with
 * itself.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;

import java.util.List;
import java.util.stream.Collectors;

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

public class RenameColumnDialog extends BaseDialog {

    private Text nameField;
    private List<String> existingNames;
    private List<String> otherNames;
    private String originalName;
    private String newName;

    public RenameColumnDialog(Shell parentShell, List<String> existingNames, String originalName) {
        super(parentShell, "CsvRenameColumnDialog", false);
        this.existingNames = existingNames;
        // Example: names [Id, name] with original "Name" give otherNames [Id], because the
        // comparison ignores case.
        this.otherNames = existingNames.stream()
                .filter(n -> !n.equalsIgnoreCase(originalName))
                .collect(Collectors.toList());

        this.originalName = originalName;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage("Enter new name for the column");
        setTitle("Rename Column - " + originalName);

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label label = new Label(container, SWT.NONE);
        label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        label.setText("New Name");

        nameField = new Text(container, SWT.BORDER);
        nameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        return area;
    }

    @Override
    protected void okPressed() {
        // Blank input is rejected before trimming, so only spaces counts as empty.
        if (Dtils.isBlank(nameField.getText())) {
            setErrorMessage("Please enter new name");
            return;
        }

        String name = nameField.getText().trim();
        // This comparison is case-sensitive, so renaming "Name" to "name" passes here, and the
        // next check allows it because otherNames excludes the original.
        if (name.equals(originalName)) {
            setErrorMessage("New name is same as current name");
            return;
        }

        // A name matching any other column, in any case, is rejected and the dialog stays open.
        if (Dtils.containsIgnoreCase(otherNames, name)) {
            setErrorMessage("Column exists with specified name. Column names must be unique in the file.");
            return;
        }

        // Set only after every check passes; super.okPressed then closes the dialog with the OK
        // code that callers test with isZero.
        this.newName = name;
        super.okPressed();
    }

    public String getNewName() {
        return newName;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        // The dialog opens at 400 by 200 pixels.
        return new Point(400, 200);
    }
}
