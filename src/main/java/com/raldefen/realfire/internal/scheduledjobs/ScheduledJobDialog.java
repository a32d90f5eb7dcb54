/*
 * Dialog for creating or editing a ScheduledJob: a null job puts it in add mode, otherwise it
 * opens in edit mode with the job's name in the title. createDialogArea hosts a
 * ScheduledJobEditor. Pressing OK validates the editor, stores the committed job and closes the
 * dialog. Callers read the result through getJob after the dialog returns.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.ui.DialogMode;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ScheduledJobDialog extends BaseDialog {
	private ScheduledJobEditor editor;
	/**
	 * Holds the job passed in until OK replaces it with the editor's committed job. After Cancel
	 * it is still the original, which is null in add mode.
	 */
	private ScheduledJob job;
	
	public ScheduledJobDialog(Shell parent,ScheduledJob job) {
		super(parent, ScheduledJobDialog.class.getSimpleName(), true);
		this.job = job;
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		DialogMode mode =  job==null ? DialogMode.add : DialogMode.edit;
		
		setTitle(mode.isAdd() ?	"New Scheduled Job" : "Edit Scheduled Job - "+job.getName());
		setMessage("Enter job details and click Ok");		
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		MarginDisposableComposite panel = new MarginDisposableComposite(dialogArea);
		
		editor=new ScheduledJobEditor(panel,job, mode,this);

		return dialogArea;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 600);
	}


	@Override
	protected void okPressed() {
		// A failed validation returns early, so the dialog stays open for corrections.
		if(!editor.validate()) return;
		
		job=editor.commitJob();
		super.okPressed();
	}

	public ScheduledJob getJob() {
		return job;
	}
}
