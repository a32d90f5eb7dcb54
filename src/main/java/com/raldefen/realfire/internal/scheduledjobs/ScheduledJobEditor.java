/*
 * Builds an SWT form for editing one scheduled job: a name field, an active checkbox, a schedule
 * editor and a full-width task list, laid out in a two-column grid. The constructor creates the
 * widgets and then copies the job's name and active flag into them. validate checks the name, the
 * schedule and the task list in that order. commitJob writes the form back into the same job
 * object and lets the two nested editors apply their own parts.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.ui.DialogMode;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ScheduledJobEditor extends MarginDisposableComposite {
	private Text nameText;
	private Button activeButton;
	private ScheduleEditor schedulingWidget;
	private TaskListEditor tasksWidget;
	private Consumer<StatusMessage> onMessage;
	private ScheduledJob job;
	private DialogMode mode;

	public ScheduledJobEditor(Composite parent, ScheduledJob job, DialogMode mode,Consumer<StatusMessage> onMessage) {
		super(parent);
		this.mode = mode;
		// A null job is replaced by a fresh ScheduledJob, so the nested editors and commitJob
		// always have an object to write into.
		this.job = job == null ? new ScheduledJob() : job;
		this.onMessage = onMessage;
		setLayout(new GridLayout(2, false));

		Label lblName = new Label(this, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");

		nameText = new Text(this, SWT.BORDER);
		GridData gd_text = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_text.widthHint = 425;
		nameText.setLayoutData(gd_text);

		Label lblActive = new Label(this, SWT.NONE);
		lblActive.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblActive.setText("Active");

		activeButton = new Button(this, SWT.CHECK);
		// This default is overwritten by populateFields at the end of the constructor.
		activeButton.setSelection(true);

		Label lblScheduling = new Label(this, SWT.NONE);
		lblScheduling.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblScheduling.setText("Scheduling");

		schedulingWidget = new ScheduleEditor(this, this.job, onMessage);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_composite.widthHint = 333;
		schedulingWidget.setLayoutData(gd_composite);

		Label lblTasks = new Label(this, SWT.NONE);
		lblTasks.setText("Tasks:");
		// Empty filler cell, so the task list, which spans both columns, starts on its own row.
		new Label(this, SWT.NONE);

		tasksWidget = new TaskListEditor(this, this.job, onMessage);
		GridData gd_taskstable = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tasksWidget.setLayoutData(gd_taskstable);

		populateFields();
	}

	/**
	 * Stops at the first failure; only a blank name moves focus and sends a message from this
	 * method, while the schedule and task checks just return false here.
	 */
	public boolean validate(){
		if(Dtils.isBlank(nameText.getText())){
			nameText.setFocus();
			this.onMessage.accept(StatusMessage.createError("Please enter a valid name"));
			return false;
		}

		if(!this.schedulingWidget.isValid()){
			return false;
		}

		if(!this.tasksWidget.hasTasks()){
			return false;
		}

		return true;
	}

	public ScheduledJob commitJob() {
		// Mutates the job held since construction, so a job passed in by the caller changes too;
		// validate is not called here.
		applyFields();
		return job;
	}

	private void populateFields() {
		nameText.setText(Dtils.emptyIfNull(job.getName()));
		activeButton.setSelection(job.isActive());
	}

	private void applyFields() {
		job.setName(nameText.getText());
		job.setActive(activeButton.getSelection());
		this.schedulingWidget.applyToJob();
		this.tasksWidget.saveTasks();
	}
}
