/*
 * Modal dialog for editing the field mapping of one DataloadStep. The constructor builds a working
 * mapping from the step. createDialogArea hosts a MappingEditor on that mapping and sends its
 * error messages to the dialog. okPressed closes the dialog only after the editor's validation
 * passes. This class never writes the step's mapping; callers read the result from getMapping.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadStep;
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

public class StepMappingDialog extends BaseDialog {

  private DataloadStep step;
  private MappingEditor editor;
  private DataloadMapping mapping;

  public StepMappingDialog(Shell parentShell, DataloadStep step) {
    super(parentShell, "MappingEditorDialog", true);

    setHelpAvailable(true);

    this.step = step;
    // A step without a mapping starts from a new empty one; otherwise the dialog keeps what
    // deepClone returns for the step's mapping.
    this.mapping = step.getMapping() == null ? new DataloadMapping() : JsonMapper.INSTANCE.deepClone(step.getMapping());
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);

    Composite container = new Composite(area, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    // Each message is passed to setErrorMessage; when validation finds several problems, they
    // arrive one after another.
    editor = new MappingEditor(container, step, mapping, s -> {
      setErrorMessage(s);
    });
    editor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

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
    // Validation runs with showInform true, and on failure the dialog stays open showing the
    // reported error.
    if (!editor.validate(true)) return;
    super.okPressed();
  }

}
