/*
 * Status-bar label with three looks: plain black text, an error in dark red with an icon, and info
 * in dark green with an icon. A non-blank error or info message schedules a background job that,
 * after ten seconds, switches to the UI thread and calls setStatus(" "). Every setter returns
 * without effect before createControl runs or after the label is disposed.
 */
package com.raldefen.realfire.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.SystemRunnableJob;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.wb.swt.SWTResourceManager;

public class LabelContributionItem extends ControlContribution 
{

	private String text;
	private Composite composite;
	private CLabel label;
	
	public LabelContributionItem(String id, String text) {
		super(id);
		this.text = text;
	}

	@Override
	protected Control createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		label = new CLabel(composite, SWT.NONE);
		// Packing 255 spaces sizes the label wide before any real text arrives.
		label.setText(StringUtils.repeat(" ", 255));
		label.pack();		
		return composite;
	}
	
	public void setStatus(String msg)
	{
		if(UiUtils.isDisposedOrNull(label))
			return;
		
		label.setText(Dtils.emptyIfNull(msg));
		// The spacer image replaces any error or success icon left from an earlier call.
		label.setImage(UIResources.getImage("spacer.gif"));
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		label.pack(true);
		composite.layout(true);
	}

	public void setStatusError(String msg)
	{
		if(label == null || UiUtils.isDisposedOrNull(label))
			return;
		
		label.setImage(UIResources.getImage("status_error2.png"));
		label.setText(Dtils.emptyIfNull(msg));
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		label.pack(true);
		
		// If error occurs clear it after few seconds
		if(Dtils.isNotBlank(msg)) {
			// The job resets whatever is shown at that moment. For example, an error at 0 s
			// followed by info at 5 s is blanked at 10 s by the error's job.
			new SystemRunnableJob(() -> {
				UiUtils.runOnUiThread(() -> {
					setStatus(" ");
				});
			}, true).schedule(10 * 1000);
		}
		// Relayout runs whether or not a clear was scheduled, so the new size takes effect at
		// once.
		composite.layout(true);
	}
	
	public void setStatusInfo(String msg)
	{
		if(label == null || UiUtils.isDisposedOrNull(label))
			return;
		
		label.setImage(UIResources.getImage("status_success.png"));
		label.setText(Dtils.emptyIfNull(msg));
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		label.pack(true);
		
		// Clear the message after ten seconds
		if(Dtils.isNotBlank(msg)) {
			new SystemRunnableJob(() -> {
				UiUtils.runOnUiThread(() -> {
					setStatus(" ");
				});
			}, true).schedule(10 * 1000);
		}
		composite.layout(true);
	}
	
}
