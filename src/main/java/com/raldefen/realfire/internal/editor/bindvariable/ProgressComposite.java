/*
 * Provides a strip with a right-aligned message label and a stop button that runs an action
 * supplied by the caller. Callers set the action with setCancelAction, call show to reveal the
 * button and reset the cancelled flag, and call hide to hide it. Pressing the button goes through
 * CancelSelectionListener to cancel, which updates the message, sets the flag, runs the action and
 * hides the button.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class ProgressComposite extends Composite {
	private Label messageLabel;
	private ToolItem cancelItem;
	private ToolBar toolBar;
	
	private Runnable cancelAction;
	
	private boolean cancelled = false;
	
	public ProgressComposite(Composite parent) {
		super(parent, SWT.NONE);
		
		
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		{
			messageLabel = new Label(this, SWT.NONE);
			GridData gd_lblMessage = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
			messageLabel.setLayoutData(gd_lblMessage);
			messageLabel.setText("");
		}
		{
			toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
			cancelItem = new ToolItem(toolBar, SWT.NONE);
			cancelItem.addSelectionListener(new CancelSelectionListener(this));
			cancelItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/launch_stop.gif"));
		}

		// The stop button stays hidden until show is called.
		hide();		
	}

	protected void cancel() {
		// With no action set, a press does nothing: the button stays visible, the message is
		// unchanged and the flag stays false.
		if(cancelAction != null) {
			setMessage("Cancelling Operation...");
			cancelled = true;
			cancelAction.run();
			toolBar.setVisible(false);
		}
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void hide() {
		toolBar.setVisible(false);
	}

	public void show() {
		cancelled = false;
		toolBar.setVisible(true);
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
		// Relayout so the label resizes to fit the new text.
		layout();
	}
	/**
	 * @param cancelAction the cancelAction to set
	 */
	public void setCancelAction(Runnable cancelAction) {
		this.cancelAction = cancelAction;
	}


}
