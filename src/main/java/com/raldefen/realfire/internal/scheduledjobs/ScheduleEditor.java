/*
 * An SWT composite that edits when a ScheduledJob runs, with radio buttons choosing either one run
 * at a picked date and time or repeated runs per a cron expression. The constructor builds the
 * widgets and then loads the job's current values into them. isValid checks only the selected mode
 * and reports the problem through the message consumer. applyToJob writes the selection back into
 * the same job object and performs no checks of its own, so callers run isValid first.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.DateTimeField;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ScheduleEditor extends Composite {

	private Button oneTimeButton;
	private DateTimeField oneTimeAtPicker;
	
	private Button repeatButton;
	private CronEditor cronEditor;
	
	private Consumer<StatusMessage> messageConsumer;
	private ScheduledJob job;
	
	public ScheduleEditor(Composite parent, ScheduledJob job, Consumer<StatusMessage> messageConsumer) {
		super(parent, SWT.NONE);
		
		this.job = job;
		this.messageConsumer = messageConsumer;
		
		// Five columns: the radio button, its label, and then the picker or cron editor spanning
		// the last three.
		GridLayout layout = new GridLayout(5, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		this.setLayout(layout);
		
		oneTimeButton = new Button(this, SWT.RADIO);
		oneTimeButton.setText("One Time");
		
		Label lblAtAbc = new Label(this, SWT.NONE);
		lblAtAbc.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAtAbc.setText("at");
		
		oneTimeAtPicker = new DateTimeField(this);
		GridData gd_dateTime = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		gd_dateTime.widthHint = 300;
		oneTimeAtPicker.setLayoutData(gd_dateTime);
		
		repeatButton = new Button(this, SWT.RADIO);
		// Repeat starts selected, but populateFromJob below resets both radio buttons from the
		// job.
		repeatButton.setSelection(true);
		repeatButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		repeatButton.setText("Repeat");
		
		Label lblPerAbc = new Label(this, SWT.NONE);
		lblPerAbc.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblPerAbc.setText("per cron");
		
		cronEditor = new CronEditor(this, null);
		GridData gd_cronEditor = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		gd_cronEditor.widthHint = 300;
		cronEditor.setLayoutData(gd_cronEditor);
		
		// Runs last, because it sets selections and values on widgets that must already exist.
		populateFromJob();
	}

    @Override
    protected void checkSubclass () {}
    
    /**
     * Only the first failing check reports. In repeat mode CronEditor.validate receives the
     * consumer and reports its own message.
     */
    public boolean isValid() {
    	if(oneTimeButton.getSelection() && oneTimeAtPicker.getDateTime() == null) {
    		oneTimeAtPicker.setFocus();
    		messageConsumer.accept(StatusMessage.createError("Please enter a one-time run at time"));
    		return false;
    	} else if(repeatButton.getSelection() && !cronEditor.validate(messageConsumer)) {
    		return false;
    	}
    	
    	return true;
    }
    
    private void populateFromJob() {
    	// A job with no schedule type yet is shown as a cron job.
    	ScheduleType scheduleType = Dtils.firstNotNull(job.getScheduleType(), ScheduleType.cron);
   		
		repeatButton.setSelection(scheduleType.isCron());
		oneTimeButton.setSelection(!scheduleType.isCron());
    			
		// Only the selected mode's field is filled; the other one stays empty.
		if(scheduleType.isCron()) {
    		cronEditor.setCron(job.getCron());
    	} else {
    		oneTimeAtPicker.setDateTime(job.getOneTimeAt());
    	}
    }
    
    public void applyToJob() {
    	job.setScheduleType(oneTimeButton.getSelection() ? ScheduleType.one_time : ScheduleType.cron);
    	
    	// The value for the mode not chosen is left on the job. Switching a one-time job to cron
    	// keeps its old oneTimeAt.
    	if(job.getScheduleType().isCron()) {
    		job.setCron(cronEditor.getCron());
    		// describeCron is called only for a non-blank expression; a blank one clears the
    		// description.
    		if(Dtils.isBlank(cronEditor.getCron())) {
    			job.setCronDescription(null);
    		} else {
    			job.setCronDescription(SchedulingService.INSTANCE.describeCron(cronEditor.getCron()));
    		}
    	} else {
    		job.setOneTimeAt(oneTimeAtPicker.getDateTime());
    	}
    }
    
 
}
