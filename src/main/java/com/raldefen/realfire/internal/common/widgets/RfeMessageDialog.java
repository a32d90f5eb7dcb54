/*
 * Message dialog that shows text in a SourceEditor panel, with a title image chosen by severity
 * and dark red text for errors. The button bar holds either a single Close button or one button
 * per DialogButton, with ids from 500 up. A "Show Details" button with id 999 is added when
 * details are present, and it toggles the panel between message and details. buttonPressed records
 * each pressed id in result, runs the matching action, and closes the dialog when that action
 * returns true.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfeMessageDialog extends BaseDialog {
    private static final Logger LOG = LoggerFactory.getLogger(RfeMessageDialog.class.getName());
    
	private String title, message;
	private List<DialogButton> buttons;
	private List<Integer> buttonIds = new ArrayList<>();
	private int result;
	private MessageType2 severity;
	private String details;
	private boolean detailsShown;
	private SourceEditor messagePanel;
	private Button detailsButton;

	public RfeMessageDialog(Shell parentShell, MessageType2 severity, String title, String message, Throwable t,
			List<DialogButton> buttons) {
		// A blank message falls back to getMessage for a BusinessException and to toString for any
		// other throwable. The details are always the full stack trace.
		this(parentShell, severity, title, Dtils.firstNotBlank(message, (t instanceof BusinessException ? t.getMessage()
				: t.toString())), Throwables.getStackTraceAsString(t), buttons);
	}

	public RfeMessageDialog(Shell parentShell, MessageType2 severity, String title, String message) {
		this(parentShell, severity, title, message, (String)null, null);
	}

	public RfeMessageDialog(Shell parentShell, MessageType2 severity, String title, String message, String details,
			List<DialogButton> buttons) {
		super(parentShell, RfeMessageDialog.class.getSimpleName(), true);
		// Every construction is logged at error level with title, message and details, whatever
		// the severity.
		LOG.error("Showing User Message with title="+title+", message="+message+", details="+details);
		this.severity = severity;
		this.title = title;
		this.message = message;
		this.details = details;

		// Null becomes an empty list, which buttonPressed relies on for its isEmpty check.
		this.buttons = UiUtils.nullToEmptyList(buttons);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(getSeverityImage());
		setTitle(title);

		Composite c = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(c, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		messagePanel = new SourceEditor(container, true, true, false);
		messagePanel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		if (severity == MessageType2.error) {
			messagePanel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}
		messagePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		messagePanel.setText(message);

		return c;
	}

	private Image getSeverityImage() {
		// info and success share one image; any other value gives no title image.
		switch (this.severity) {
		case warning:
			return UIResources.getImage("wiz_warning.png");
		case error:
			return UIResources.getImage("wiz_error.png");
		case info:
		case success:
			return UIResources.getImage("wiz_action.png");
		default:
			return null;
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (buttons == null || buttons.isEmpty()) {
			createButton(parent, IDialogConstants.OK_ID, "Close", true);
		} else {
			// Ids rise by one per button, so three buttons get 500, 501 and 502. buttonIds keeps
			// the same order as buttons, which lets buttonPressed map an id back with indexOf.
			int id = 500;
			for (DialogButton button : buttons) {
				createButton(parent, id, button.getLabel(), button.isDefault());
				buttonIds.add(id);
				id++;
			}
		}

		if (Dtils.isNotBlank(details)) {
			// 999 is the id that buttonPressed checks for the details toggle.
			detailsButton = createButton(parent, 999, "Show Details", false);
		}
	}

	/**
	 * Reachable only through id 999, which exists only when detailsButton was created.
	 */
	private void toggleDetails() {
		if (detailsShown) {
			detailsShown = false;
			detailsButton.setText("Show Details");
		} else {
			detailsShown = true;
			detailsButton.setText("Hide Details");
		}

		refreshDetails();
	}

	private void refreshDetails() {
		if (detailsShown && Dtils.isNotBlank(details)) {
			messagePanel.setText(details);
		} else {
			messagePanel.setText(message);
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

	@Override
	protected void buttonPressed(int pressedButtonId) {
		// Records every id, including 999, so result always holds the last button pressed.
		this.result = pressedButtonId;

		if (pressedButtonId == 999) {
			toggleDetails();
			return;
		}

		// With no custom buttons, the only other button is Close, so any press other than 999
		// closes the dialog.
		if (buttons.isEmpty()) {
			super.okPressed();
			return;
		}

		int idx = buttonIds.indexOf(pressedButtonId);
		// A button whose action is null leaves the dialog open.
		DialogButton button = buttons.get(idx);
		if (button != null && button.getAction() != null) {
			// The action's Boolean decides closing; false keeps the dialog open, for example for
			// validation.
			boolean close = button.getAction().apply(button);
			if (close) {
				super.okPressed();
			}
		}
	}

	public int getResult() {
		return result;
	}
}
