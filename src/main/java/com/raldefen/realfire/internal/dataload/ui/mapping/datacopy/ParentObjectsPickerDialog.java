/*
 * Lets the user check parent objects from a candidate list that the caller has already filtered
 * and sorted. The current parent names of the copy object are looked up as summaries on the source
 * connection and pre-checked. okPressed captures the checked items, and getSelectedParents returns
 * them, or null if OK was never pressed.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTree;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.model.DataCopyUIContext;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ParentObjectsPickerDialog extends BaseDialog {

	private CheckableFilterTree<SobjectSummary> parentPicker;
	/**
	 * Null until okPressed runs.
	 */
	private List<SobjectSummary> selectedParents;
	private DataCopyUIContext context;
	private DataCopyObject copyObject;
	private List<SobjectSummary> candidates;

	public ParentObjectsPickerDialog(Shell parentShell, DataCopyUIContext context, DataCopyObject copyObject,
			List<SobjectSummary> candidates) {
		super(parentShell, "DataCopyParentObjectsPickerDialog", true);
		this.context = context;
		this.copyObject = copyObject;
		this.candidates = candidates;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// The tree sits in a margin composite inside the standard dialog area.
		createParentPicker(new MarginDisposableComposite(composite));

		setTitle("Select applicable Parents for "+copyObject.getSource_sobject());

		return composite;
	}

	private void createParentPicker(Composite container) {
		// Turns each stored parent name into a source summary so it can be pre-checked among the
		// candidates.
		List<SobjectSummary> selected = copyObject.getParent_objects().stream()
				.map(__ -> context.getSourceConn().getSobjectSummary(__)).collect(Collectors.toList());

		DatatableConfig<SobjectSummary> config = new DatatableConfig<>();
		config.setItems(candidates);
		config.setSelection(selected);

		parentPicker = new CheckableFilterTree<>(container, config);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 500);
	}

	public List<SobjectSummary> getSelectedParents() {
		return selectedParents;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the tree.
		selectedParents = parentPicker.getSelectedItems();
		super.okPressed();
	}
}
