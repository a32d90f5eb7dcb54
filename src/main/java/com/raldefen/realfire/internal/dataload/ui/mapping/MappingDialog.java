/*
 * Modal dialog that lets the user edit a DataloadMapping through a MappingEditor2 built from a
 * MappingFieldSource. The constructor prepares a working mapping. createDialogArea places the
 * editor in a one-column grid that fills the dialog. okPressed closes the dialog only when the
 * editor's validation passes, and callers read the edited result from getMapping afterwards.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.DialogSizes;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MappingDialog extends BaseDialog {

    private DataloadMapping mapping;
    private MappingFieldSource fieldSource;
    private MappingEditor2 fieldEditor;

    public MappingDialog(Shell parentShell, DataloadMapping mapping, MappingFieldSource fieldSource) {
        super(parentShell, "MappingEditorDialog", true);


        this.mapping = mapping;
        this.fieldSource = fieldSource;

        setHelpAvailable(true);

        // This replaces the assignment above. A null argument becomes a new empty DataloadMapping;
        // otherwise the dialog keeps what JsonMapper's deepClone returns for it, and getMapping
        // returns that value.
        this.mapping = mapping == null ? new DataloadMapping() : JsonMapper.INSTANCE.deepClone(mapping);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The editor receives this dialog as well as the working mapping, which is the same object
        // getMapping later returns.
        fieldEditor = new MappingEditor2(container, mapping, fieldSource, this);
        fieldEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

        setTitle("Edit Field Mapping");
        setHelpUrl(RealfireUrls.instance.webRoot());

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
                false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return DialogSizes.wideSize;
    }

    public DataloadMapping getMapping() { return mapping; }

    @Override
    protected void okPressed() {
        // Returning before super.okPressed keeps the dialog open when validation fails, so OK only
        // closes it on a valid mapping.
        if (!fieldEditor.validateMapping(true)) return;
        super.okPressed();
    }

}
