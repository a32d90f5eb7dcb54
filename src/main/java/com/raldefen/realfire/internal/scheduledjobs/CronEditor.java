/*
 * Edits a Quartz-style cron expression through a text field, a list of presets and a wrapping
 * description label underneath. Typed text waits for a 500 ms debounce before SchedulingService
 * describes it, while choosing a preset fills the field and describes it at once. validate and
 * setCron let an owning form check and load the value, and getCron returns whatever text is in the
 * field.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SelectableListComposite;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CronEditor extends Composite {
	/**
	 * Six-field expressions starting with seconds. 'Build in UI' has a null cron because it opens
	 * an external builder instead of filling the field.
	 */
	private List<CronPreset> presets=Dtils.listOf(
			new CronPreset("Every minute","0 * * ? * *"),
			new CronPreset("Every 5 minutes","0 */5 * ? * *"),
			new CronPreset("Every 10 minutes","0 */10 * ? * *"),
			new CronPreset("Every 15 minutes","0 */15 * ? * *"),
			new CronPreset("Every 30 minutes","0 */30 * ? * *"),
			new CronPreset("Every hour","0 0 * ? * *"),
			new CronPreset("Every six hours","0 0 */6 ? * *"),
			new CronPreset("Every eight hours","0 0 */8 ? * *"),
			new CronPreset("Every twelve hours","0 0 */12 ? * *"),
			new CronPreset("Every day at midnight","0 0 0 * * ?"),
			null,
			new CronPreset("Build in UI",null)
			);
	private Text cronText;
	private Label descriptionLabel;
	/**
	 * Must be created before the text field, because setText in the constructor already fires the
	 * modify listener.
	 */
	private Function<Void> debouncedUpdate;

	
	public CronEditor(Composite parent,String cron) {
		super(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout(2,false);
		layout.marginWidth = 0;layout.marginHeight = 0;
		setLayout(layout);
		
		// Refreshes the cron description on the UI thread once typing pauses
		debouncedUpdate = $.debounce(()->{
			// The debounced callback may run off the UI thread, so the label update is posted to
			// the UI thread.
			UiUtils.runOnUiThread((Runnable)() -> updateDescription(cronText.getText()));
			return null;
		}, 500);		
		
		cronText = new Text(this, SWT.BORDER);
		cronText.addModifyListener(e-> debouncedUpdate.apply());
		cronText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Runs after debouncedUpdate exists, since setting the text fires the modify listener. A
		// null cron shows as an empty field.
		cronText.setText(Dtils.emptyIfNull(cron));
		
		new SelectableListComposite<>(this, "Predefined", presets, c-> onPresetSelected(c)).setLayoutData(new GridData(SWT.FILL,SWT.FILL, false, false, 1,1));

		descriptionLabel = new Label(this, SWT.WRAP);
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
	}
	
	public String getCron() {
		return cronText.getText();
	}

	private void onPresetSelected(CronPreset c) {
		// Matched by label text. This entry opens the web generator and leaves the field
		// untouched.
		if(c.getUILabel().equals("Build in UI")) {
			UiUtils.openUrl("https://www.freeformatter.com/cron-expression-generator-quartz.html");
			return;
		}
		
		cronText.setText(c.getCron());
		// Describes immediately instead of waiting for the debounce that the setText above also
		// triggers.
		updateDescription(c.getCron());
	}
	
	private void updateDescription(String text) {
		try {
			// Blank text clears the label. Any exception from describeCron is shown as 'Invalid
			// cron: ' plus its message.
			descriptionLabel.setText(Dtils.isBlank(text)  ? "" : SchedulingService.INSTANCE.describeCron(text));
		}catch(Exception e) {
			descriptionLabel.setText("Invalid cron: "+e.getMessage());
		}
	}


	/**
	 * For blank text, or text that describeCron rejects, it focuses the field, sends an error to
	 * statusHandler and returns false; otherwise it returns true. describeCron serves only as a
	 * parser here, and its result is ignored.
	 */
	public boolean validate(Consumer<StatusMessage> statusHandler) {
		if(Dtils.isBlank(cronText.getText())) {
			cronText.setFocus();
			statusHandler.accept(StatusMessage.createError("Please enter a valid cron expression"));
			return false;
		}

		try {
			SchedulingService.INSTANCE.describeCron(cronText.getText());
		}catch(Exception e) {
			cronText.setFocus();
			statusHandler.accept(StatusMessage.createError("Invalid cron expression: "+e.getMessage()));
			return false;
		}
		
		return true;
	}


	public void setCron(String text) {
		cronText.setText(Dtils.emptyIfNull(text));
	}

}
