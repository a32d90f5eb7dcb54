/*
 * Wraps a DeploymentComponentsPanel in a modal OK/Cancel dialog whose title follows the picker
 * mode and the given source and target connections. The caller constructs it with a starting
 * component list, opens it, and after OK reads the selection back through getComponents or
 * getPickedComponents. okPressed stores the panel's selection before the base class closes the
 * dialog.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.BaseDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ComponentsPickerDialog extends BaseDialog {

	private SfdcConn sourceConn;
	private SfdcConn targetConn;
	private ComponentPickerMode mode;
	private List<MetadataResource> components;
	private DeploymentComponentsPanel picker;

	public ComponentsPickerDialog(Shell shell, SfdcConn source, SfdcConn target, List<MetadataResource> components,
			ComponentPickerMode mode) {
		super(shell, ComponentsPickerDialog.class.getSimpleName(), true);
		this.sourceConn = source;
		this.targetConn = target;
		this.mode = mode;
		this.components = components;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Only the connections a mode names are read here: upsert uses both, retrieve and view
		// only the source, and the delete modes only the target, so a retrieve caller may pass a
		// null target.
		String title = null;
		if (mode == ComponentPickerMode.upsert)
			title = "Select Components to be Deployed from " + sourceConn.getExtendedName() + " -> "
					+ targetConn.getExtendedName();
		else if (mode == ComponentPickerMode.retrieve)
			title = "Select Components to be Retrieved from " + sourceConn.getExtendedName();
		else if (mode == ComponentPickerMode.pre_delete)
			title = "Select Components to be Pre Deleted from " + targetConn.getExtendedName();
		else if (mode == ComponentPickerMode.post_delete)
			title = "Select Components to be Post Deleted from " + targetConn.getExtendedName();
		else if (mode == ComponentPickerMode.packagexmlselect)
			title = "Select Components to Add to Package.xml";
		else if (mode == ComponentPickerMode.view)
			title = "View Components of " + sourceConn.getExtendedName();
		else if (mode == ComponentPickerMode.compare)
			title = "Compare Components";
		else
			title = "Select Components";
		setTitle(title);

		Composite p = (Composite) super.createDialogArea(parent);

		picker = new DeploymentComponentsPanel(p, sourceConn, targetConn, components, mode, null);

		return p;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 1000);
	}

	@Override
	protected void okPressed() {
		// Replaces the list handed to the constructor with the panel's selection, so after Cancel
		// getComponents still returns the starting list.
		components = picker.getSelectedResources();

		super.okPressed();
	}

	public List<MetadataResource> getComponents() {
		return components;
	}

	/**
	 * Asks the panel again through copySelectedResources rather than returning the list stored in
	 * okPressed.
	 */
	public List<MetadataResource> getPickedComponents() {
		return picker.copySelectedResources();
	}

}
