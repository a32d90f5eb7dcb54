/*
 * A modal dialog that edits a set of dataload notification settings: a comma-separated email list,
 * a Slack webhook URL and a notify-on-success flag. The constructor keeps a settings object,
 * creating a new one when none is given. createDialogArea builds a two-column form and then copies
 * that object's values into the widgets. Only okPressed copies the widget values back before the
 * dialog closes, so Cancel leaves the settings as they were loaded; getNotifications hands the
 * object back either way.
 */
package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.realfire.internal.common.BaseDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NotificationsDialog extends BaseDialog  {
	private Text emailsText;
	private DataloadNotifications notifications;
	private Text slackWebhookText;
	private Button notifyOnSuccessButton;

	public NotificationsDialog(Shell parentShell, DataloadNotifications notifications) {
		super(parentShell, "NotificationsDialog", true);
		// Both loadFromNotifications and saveToNotifications dereference this field, so it must be
		// non-null before the dialog area is built.
		this.notifications = Dtils.firstNotNull(notifications, new DataloadNotifications());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Notification Settings");
		Composite container = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(container, SWT.NONE);
		// Labels go in the left column and inputs in the right one; the empty Labels below are
		// spacers that keep each hint and the checkbox in the input column.
		composite.setLayout(new GridLayout(2, false));
		GridData gd_composite = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd_composite);

		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER, false, false, 1, 1));
		label.setText("Emails");
		
		emailsText = new Text(composite, SWT.BORDER);
		GridData gd_textarea = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		emailsText.setLayoutData(gd_textarea);
		
		// This blank cell fills the left column, so the hint text sits directly under the email
		// field.
		new Label(composite, SWT.NONE);

		CLabel infoText = new CLabel(composite, SWT.NONE);
		infoText.setText("Comma separated list of emails to send the notifications to");
		
		// These two empty cells make a full blank row that separates the email block from the
		// Slack block.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		Label labelSlackWehookUrl = new Label(composite, SWT.NONE);
		labelSlackWehookUrl.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER, false, false, 1, 1));
		labelSlackWehookUrl.setText("Slack Webhook Url");
		
		slackWebhookText = new Text(composite, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		slackWebhookText.setLayoutData(gd_text);
		
		new Label(composite, SWT.NONE);

		CLabel cLabel = new CLabel(composite, SWT.NONE);
		cLabel.setText("Slack Webhook Url to send the notifications to");
		
		// The separator spans both columns, so it takes a whole row.
		Label horizontalLine = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		horizontalLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		new Label(composite, SWT.NONE);
		
		notifyOnSuccessButton = new Button(composite, SWT.CHECK);
		notifyOnSuccessButton.setText("Notify on Success (Errors are always notified)");
		
		
		// This must run after every widget above exists, because it writes into all three input
		// widgets.
		loadFromNotifications();
		
		return container;
	}
	
	/**
	 * Null strings are shown as empty text, and the checkbox takes the stored flag.
	 */
	private void loadFromNotifications() {
		emailsText.setText(Dtils.emptyIfNull(notifications.getEmails()));
		slackWebhookText.setText(Dtils.emptyIfNull(notifications.getSlack_webhook_url()));
		notifyOnSuccessButton.setSelection(notifications.isNotify_on_success());
	}

	/**
	 * This uses the same helpers as loadFromNotifications in reverse. It is called only from
	 * okPressed.
	 */
	private void saveToNotifications() {
		notifications.setEmails(Dtils.nullIfEmpty(emailsText.getText()));
		notifications.setSlack_webhook_url(Dtils.nullIfEmpty(slackWebhookText.getText()));
		notifications.setNotify_on_success(notifyOnSuccessButton.getSelection());
	}
	
	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		// The initial size is fixed at 600 by 300 pixels.
		return new Point(600, 300);
	}

	@Override
	protected void okPressed() {
		// The widgets must be read before the super call, which normally closes the dialog and
		// disposes them.
		saveToNotifications();
		super.okPressed();
	}
	
	/**
	 * The returned object holds the edited values only after OK was pressed.
	 */
	public DataloadNotifications getNotifications() {
		return notifications;
	}
}
