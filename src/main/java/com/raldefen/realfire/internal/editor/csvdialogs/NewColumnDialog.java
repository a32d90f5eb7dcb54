/*
 * Collects the settings for a new or duplicated column: a position chosen from the existing column
 * names plus start and end markers, a required name and, for a new column only, a default value.
 * okPressed validates the name and asks for confirmation when the name matches an existing entry.
 * It then copies the widget values into fields and closes the dialog. The getters return those
 * copies, so they stay null until OK succeeds.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewColumnDialog extends BaseDialog {

    private List<String> positionItems;
    private Combo positionCombo;
    private Text nameText;
    private Text defaultValueText;
    private String defaultValue;
    private String selectedPosition;
    private String sourceColumn;
    private String columnName;
    private boolean duplicate;

    public NewColumnDialog(Shell parentShell, List<String> columns, String anchorColumn, boolean duplicate) {
        super(parentShell, "CsvNewColumnDialog", false);
        this.sourceColumn = anchorColumn;
        this.duplicate = duplicate;
        // The column list is copied so that inserting the two markers does not change the caller's
        // list. The markers take indexes 0 and 1, ahead of every column name.
        positionItems = new ArrayList<>(columns);
        positionItems.add(0, "<start>");
        positionItems.add(1, "<end>");
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(duplicate ? "Duplicate Column of " + sourceColumn : "New Column");
        Composite container = (Composite) super.createDialogArea(parent);
        Composite area = new Composite(container, 0);
        final GridLayout gridLayout = new GridLayout(2, false);
        area.setLayout(gridLayout);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));


        Label label = new Label(area, 0);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText("Position");

        positionCombo = new Combo(area, SWT.READ_ONLY);
        positionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        positionCombo.setItems(this.positionItems.toArray(new String[positionItems.size()]));
        // The combo starts on the anchor column when that name is one of the items, otherwise on
        // <end>.
        if (positionItems.contains(this.sourceColumn)) {
            positionCombo.setText(this.sourceColumn);
        } else {
            positionCombo.setText("<end>");
        }

        Label nameLabel = new Label(area, 0);
        nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        nameLabel.setText("Name *");

        nameText = new Text(area, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // In duplicate mode the default-value field is never created, so defaultValueText stays
        // null; okPressed repeats this same check before reading it.
        if (!duplicate) {
            Label valLabel = new Label(area, 0);
            valLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            valLabel.setText("Default Value");

            defaultValueText = new Text(area, SWT.BORDER);
            defaultValueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        }

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(472, 259);
    }

    @Override
    protected void okPressed() {
        // A blank name keeps the dialog open and shows an error message instead of closing.
        if (Dtils.isBlank(nameText.getText())) {
            setErrorMessage("Name is required");
            return;
        }

        // A matching name only prompts. Answering no keeps the dialog open, and answering yes
        // continues with the repeated name.
        if (columnExists(nameText.getText())) {
            if(!UiUtils.askQuestion("Column Exists",
                    "Specified column " + nameText.getText() + " already exists in the file. Do you still want to add it?")) {
                return;
            }
        }

        this.selectedPosition = positionCombo.getText();
        if (!duplicate) {
            this.defaultValue = defaultValueText.getText();
        }
        this.columnName = nameText.getText();

        // The fields are filled before super.okPressed closes the dialog and disposes its widgets,
        // after which the text controls can no longer be read.
        super.okPressed();
    }

    private boolean columnExists(String text) {
        // First checks the trimmed name for an exact match, then the untrimmed name ignoring case.
        // With a column Id, typing id matches the second test, Id with a trailing space matches
        // the first, and id with a leading space matches neither. The markers are in the list as
        // well, so the name <end> also counts as existing.
        if(positionItems.contains(text.trim())) {
            return true;
        }

        return positionItems.stream().filter(t -> t.equalsIgnoreCase(text)).findAny().isPresent();
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getSelectedPosition() {
        return selectedPosition;
    }
}
