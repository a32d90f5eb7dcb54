/*
 * Modal dialog that edits a MetadataFilters object. It covers the org-local and namespaced
 * checkboxes, a comma-separated namespace list, an optional meta-xml toggle, and the metadata type
 * selection. The widgets are filled from the filters once they are built, and values are written
 * back only when OK is pressed, so Cancel leaves the filters unchanged. The filters passed in are
 * edited in place, and getFilters returns them, or a default object when null was passed.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.columns.MetadataTypeSelector;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;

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

public class MetadataFilterDialog extends BaseDialog {

    private MetadataFilters filters;

    private Text namespacesText;
    private Button showMetaXmlsButton;
    private Button orgLocalButton;
    private Button namespacedButton;

    private MetadataTypeSelector metadataTypesEditor;

    private boolean showMetaXmlsEnabled;
    private boolean showTypesSection;

    public MetadataFilterDialog(Shell shell, boolean showMetaXmlsEnabled, boolean showTypesSection, MetadataFilters filters) {
        super(shell, "ExplorerFilterMetadataDialog", true);
        this.showMetaXmlsEnabled = showMetaXmlsEnabled;
        this.showTypesSection = showTypesSection;
        // A null argument is replaced with a default MetadataFilters, which the caller can then
        // read back through getFilters.
        this.filters = Dtils.firstNotNull(filters, new MetadataFilters());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Metadata Filters");
        Composite dialogArea = (Composite) super.createDialogArea(parent);

        Composite grid = new Composite(dialogArea, SWT.NONE);
        // The grid has two columns: labels on the left, controls on the right. Blank labels fill
        // the left cell so that help text lines up under the controls.
        grid.setLayout(new GridLayout(2, false));
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));

        // namespaces
        Label lblNamespaces = new Label(grid, SWT.NONE);
        lblNamespaces.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        lblNamespaces.setText("Namespaces");
        Composite composite2 = new Composite(grid, SWT.NONE);
        composite2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        composite2.setLayout(new GridLayout(2, false));

        orgLocalButton = new Button(composite2, SWT.CHECK);
        orgLocalButton.setText("Org Local");
        // This preset is overwritten by loadFromFilters at the end of createDialogArea.
        orgLocalButton.setSelection(true);

        // The blank label takes the second cell of the first row, which puts the Namespaced
        // checkbox and the namespace text box together on the next row.
        Label label = new Label(composite2, SWT.NONE);

        namespacedButton = new Button(composite2, SWT.CHECK);
        namespacedButton.setText("Namespaced");

        namespacesText = new Text(composite2, SWT.BORDER);
        namespacesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // add space
        label = new Label(grid, SWT.NONE);

        // namespaces help text
        Label namespacesHelp = new Label(grid, SWT.WRAP);
        namespacesHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        namespacesHelp.setText("Specifies type of Metadata files to be included. If both are uncheced, then it will be defaulted to Org Local."
                + "\n\n"
                + "If Namespaced is checked, you can short list which namespaces by listing comma separated list of namespaces. If that list is blank, then all namespaced Resources will be included.");

        if (showMetaXmlsEnabled) {
            label = new Label(grid, SWT.NONE);
            label.setText("Show Meta Xmls");

            // This button only exists when showMetaXmlsEnabled is true and stays null otherwise,
            // which is why load and save check the flag first.
            showMetaXmlsButton = new Button(grid, SWT.CHECK);
            // add space
            new Label(grid, 0);

            // show meta xmls help text
            Label shmxsHelp = new Label(grid, SWT.WRAP);
            shmxsHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            shmxsHelp.setText("If checked, then -meta.xml files will be shown. If not shown, you can always right click on a resource and select Open Meta Xml");
        }

        // metadata types
        Label srchTypesLabel = new Label(grid, SWT.NONE);
        srchTypesLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        srchTypesLabel.setText("Show Metadata Types");
        // The selector starts from the filters' current types.
        metadataTypesEditor = new MetadataTypeSelector(grid, showTypesSection, filters.getMetadataTypes());

        // This must run after every widget exists, because it sets all of them.
        loadFromFilters();

        return dialogArea;
    }

    private void loadFromFilters() {
        orgLocalButton.setSelection(filters.isShowOrgLocal());
        namespacedButton.setSelection(filters.isShowNamespaced());
        // The namespace list is edited as comma-separated text, and saveToFilters parses it back
        // with fromCsv.
        namespacesText.setText(Dtils.toCsv(filters.getNamespaces()));
        if (showMetaXmlsEnabled) showMetaXmlsButton.setSelection(filters.isShowMetaXmls());
    }

    private void saveToFilters() {
        filters.setNamespaces(Dtils.fromCsv(namespacesText.getText()));
        filters.setShowNamespaced(namespacedButton.getSelection());
        filters.setShowOrgLocal(orgLocalButton.getSelection());
        filters.setMetadataTypes(metadataTypesEditor.getSelectedTypes());
        // This is to ensure that we always show metadata types.
        if (filters.getMetadataTypes().isEmpty()) filters.setMetadataTypes(new MetadataFilters().getMetadataTypes());
        if (showMetaXmlsEnabled) filters.setShowMetaXmls(showMetaXmlsButton.getSelection());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        // The dialog opens at 1000 by 800 pixels.
        return new Point(1000, 800);
    }

    public MetadataFilters getFilters() {
        return filters;
    }

    @Override
    protected void okPressed() {
        // Widget values are read before super.okPressed closes the dialog and disposes the
        // widgets.
        saveToFilters();
        super.okPressed();
    }

}
