/*
 * A dialog that collects metadata component full names for one chosen type and passes them to the
 * consumer given at construction. The type list is built once when the dialog area is created, and
 * the consumer is called on each successful Add or OK, so it can receive several maps while the
 * dialog is open. Each call sends a single-entry map from the selected combo text to the non-blank
 * lines typed in the editor.
 */
package com.raldefen.realfire.internal.packagexml;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to add components to current package
 * 
 */
public class AddComponentsDialog
        extends BaseDialog {
    
    private SourceEditor fullNamesInput;
    private Combo typeCombo;
    /**
     * Receives one map per add action, keyed by the combo's displayed text, which may carry the "
     * (*)" suffix added by describeType.
     */
    private Consumer<Map<String, List<String>>> componentsConsumer;

    public AddComponentsDialog(Shell shell, Consumer<Map<String, List<String>>> componentsConsumer) {
        super(shell, AddComponentsDialog.class.getSimpleName(), true);
        this.componentsConsumer = componentsConsumer;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Add Components to Package");
        Composite container = (Composite) super.createDialogArea(parent);
      
        {
            // Two-column grid: "Type" label and combo, then "Full Names" label and hint, then a
            // filler and the editor.
            Composite parentContainer = new Composite(container, SWT.NONE);
            GridLayout gl_parentContainer = new GridLayout(2, false);
            parentContainer.setLayout(gl_parentContainer);
            parentContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            {
                Label label = new Label(parentContainer, SWT.NONE);
                label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                label.setText("Type");
            }
            {
                typeCombo = new Combo(parentContainer, SWT.READ_ONLY);
                typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            }
            {
                Label label = new Label(parentContainer, SWT.NONE);
                label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
                label.setText("Full Names");
            }
            {
                Label label = new Label(parentContainer, SWT.NONE);
                label.setText("Enter Component Full Names, one per line");
            }
            {
                // Empty filler so the editor lands in the second column, under the hint label.
                new Label(parentContainer, SWT.NONE);
            }
            {
                fullNamesInput = new SourceEditor(parentContainer);
            }
        }
        typeCombo.setItems(getTypeItems());
        // Preselects the first sorted item; this indexing needs at least one non-deprecated type,
        // or it throws.
        typeCombo.setText(typeCombo.getItems()[0]);
        return container;
    }

    /**
     * Drops deprecated types, labels each one, then sorts the labels alphabetically, so the suffix
     * is part of the sort key.
     */
    private String[] getTypeItems() {
       return Arrays.asList(MetadataType.values())
                .stream()
                .filter(type -> !type.isDeprecated())
                .map(type -> describeType(type))
                .sorted()
                .toArray(i -> new String[i]);
    }

    /**
     * A type named Foo that supports wildcards is shown as "Foo (*)", and one without wildcard
     * support as plain "Foo".
     */
    private String describeType(MetadataType type) {
         return new StringBuilder(type.name())
                .append(type.isSupportsWildcards() ? " (*)" : "")
                .toString();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Add and Close", true);
        // The custom id 999 button gets its own listener calling addComponents, so components can
        // be added repeatedly without going through okPressed.
        createButton(parent, 999, "Add", false)
                .addSelectionListener(UiUtils.createSelectionAdapter((Consumer<SelectionEvent>) e -> addComponents()));
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // super.okPressed runs whether or not addComponents stopped early on blank input.
        addComponents();
        super.okPressed();
    }

    private void addComponents() {
        String fullNamesText = fullNamesInput.getText2();
        if (Dtils.isBlank(fullNamesText)) {
            setErrorMessage("Please enter one or more Component Full Names");
            return;
        }
        else {
            // Clears an error left by an earlier blank attempt once text is present.
            setErrorMessage(null);
        }
        // For example "A\n\nB\n" splits into "A", "", "B", and the filter keeps just "A" and "B".
        List<String> fullNames = Arrays.asList(fullNamesText.split("\n")).stream()
                .filter(m -> Dtils.isNotBlank(m))
                .collect(Collectors.toList());
        componentsConsumer.accept(Dtils.mapOf(typeCombo.getText(), fullNames));
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(500, 400);
    }

}
