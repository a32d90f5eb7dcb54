/*
 * Shared base for the plugin's title-area dialogs: it picks the parent shell, sizes the dialog
 * from saved dialog settings or from a size the subclass supplies, wires an optional help URL and
 * sends status text to both the title area and the status line. The message setters move their
 * work onto the UI thread, so callers on any thread may use them. Error messages beep and clear
 * themselves after a minute. Buttons made with createButton(String, Supplier) close the dialog
 * according to the value the supplier returns. Implementing Consumer lets a StatusMessage producer
 * feed the dialog directly.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.SystemRunnableJob;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.Activator;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class BaseDialog extends TitleAreaDialog implements Consumer<StatusMessage> {

	/**
	 * Dialog-area parent kept from createDialogArea; while it is null, setHelpUrl only records the
	 * URL.
	 */
	private Composite parent;
	private String helpUrl;
	/**
	 * Ids for buttons added through createButton(String, Supplier); incrementAndGet makes the
	 * first one 901, then 902, and so on.
	 */
	private AtomicInteger additionalButtonsId = new AtomicInteger(900);
	/**
	 * Composite that createButton(String, Supplier) adds to; a subclass must assign it before
	 * calling that method.
	 */
	protected Composite buttonsComposite;

	public BaseDialog(Shell parentShell, String title, boolean showHelpButton) {
		this(parentShell, title, showHelpButton, false);
	}
	
	public BaseDialog(Shell parentShell, String title, boolean showHelpButton, boolean showMinMaxButton) {
		// Without the min/max flag the dialog is application-modal; with it, SWT.APPLICATION_MODAL
		// is left out and the dialog is modeless.
		this(parentShell, SWT.MAX | SWT.CLOSE | SWT.TITLE | SWT.RESIZE | (showMinMaxButton ? 0 : SWT.APPLICATION_MODAL), title, showHelpButton);
	}

	public BaseDialog(Shell parentShell, int shellStyle, String title, boolean showHelpButton) {
		// A modal shell reported by UiUtils is preferred over the parent passed in.
		super(Dtils.firstNotNull(UiUtils.getModalShell(), parentShell));
		setShellStyle(shellStyle);
		setHelpAvailable(false);
		if(showHelpButton) {
			AppLogger.ErrorLogger.log(title);
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		this.parent = parent;
		Control control = super.createDialogArea(parent);
		// Applies a help URL that was set before the dialog area existed.
		if (Dtils.isNotBlank(helpUrl)) {
			setHelpUrl(helpUrl);
		}
		return control;
	}

	public void setHelpUrl(String url) {
		this.helpUrl = url;
		// Before createDialogArea runs, only the field is set, and the listener is attached later
		// from there.
		if (parent != null) {
			setHelpAvailable(true);
			parent.addListener(SWT.Help, event -> {
				UiUtils.openUrl(url);
			});
		}
	}

	protected IDialogSettings getDialogBoundsSettings() {
		if (Activator.getDefault() == null) {
			return null;
		}
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		// Each subclass gets its own settings section, keyed by its fully qualified class name and
		// created on first use.
		IDialogSettings section = settings.getSection(getClass().getName());
		if (section == null) {
			section = settings.addNewSection(getClass().getName());
		}
		return section;
	}

	protected boolean isDialogSettingsAvailable() {
		
		if(SettingsService.INSTANCE.isIgnoreDialogSettings()) {
			return false;
		}
		
		// Returns true only when a section for this class already exists, so the first opening
		// falls back to the default size.
		try {
			IDialogSettings bounds = Activator.getDefault().getDialogSettings().getSection(getClass().getName());
			if (bounds != null) {
				return true;
			}
			return false;
		} catch(Exception e) {
			return false;
		}
	}

	@Override
	protected Point getInitialSize() {
		if (isDialogSettingsAvailable()) {
			try {
				// If the stored width or height cannot be read, the exception is swallowed and the
				// computed default below is used.
				IDialogSettings bounds = getDialogBoundsSettings();
				Point p = new Point(bounds.getInt("DIALOG_WIDTH"), bounds.getInt("DIALOG_HEIGHT"));
				return p;
			} catch (Exception e) {
			}
		}

		Point p = getRfeInitialSize();
		// On Windows the default grows by 40%, so a 500 by 200 default becomes 700 by 280.
		if (RuntimeInfo.INSTANCE.isWindows()) {
			p.x = (int) (p.x * 1.4);
			p.y = (int) (p.y * 1.4);
		}
		return p;
	}

	/**
	 * Default size in pixels, before any Windows scaling.
	 */
	protected abstract Point getRfeInitialSize();

	@Override
	public int open() {
		return super.open();
	}

	public void setInfoMessage(String msg) {
		UiUtils.runOnUiThread(() -> {
			UiUtils.showStatusMessage(msg);
			// Goes through the overridden setErrorMessage, which neither beeps nor schedules a
			// clear for null.
			setErrorMessage(null);
			super.setMessage(msg, IMessageProvider.INFORMATION);
		});
	}

	public void setWariningMessage(String msg) {
		UiUtils.runOnUiThread(() -> {
			setMessage(msg, IMessageProvider.WARNING);
		});
	}

	protected Button createToggleButton(Composite parent, int id, String label, boolean defaultButton) {
		// increment the number of columns in the button bar
		((GridLayout) parent.getLayout()).numColumns++;
		Button button = new Button(parent, SWT.TOGGLE);
		button.setText(label);
		button.setFont(JFaceResources.getDialogFont());
		button.setData(Integer.valueOf(id));
		// The id stored as widget data is the value buttonPressed receives.
		button.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> buttonPressed((Integer) event.widget.getData())));
		if (defaultButton) {
			Shell shell = parent.getShell();
			if (shell != null) {
				shell.setDefaultButton(button);
			}
		}
		setButtonLayoutData(button);
		return button;
	}

	public void setMessage(StatusMessage msg) {
		// Errors open an error dialog and set the title-area error; other messages open an info
		// dialog and set the info text, with "Error" or "Info" as the title when the message has
		// none.
		if (msg.isError()) {
			UiUtils.showError(Dtils.firstNotBlank(msg.getTitle(), "Error"), msg.getMessage());
			setErrorMessage(msg.getMessage());
		} else {
			UiUtils.showInfoDialog(Dtils.firstNotBlank(msg.getTitle(), "Info"), msg.getMessage());
			setInfoMessage(msg.getMessage());
		}
	}

	@Override
	public void setErrorMessage(String newErrorMessage) {
		if(Dtils.isNotBlank(newErrorMessage)) {
			UiUtils.beep2();
		}
		// Captured before the hop to the UI thread, so the delayed clear can tell whether the
		// dialog has been closed.
		Control contents = getContents();
		UiUtils.runOnUiThread(() -> {
			super.setErrorMessage(newErrorMessage);
			UiUtils.showStatusError2(newErrorMessage);
			// Only a non-null message schedules a clear, and the clear passes null, so clearing
			// never schedules itself again.
			if(newErrorMessage != null) {
				// clear the error after a minute unless the dialog is gone
				new SystemRunnableJob(() -> {
					if(UiUtils.isDisposedOrNull(contents)) {
						return;
					}
					setErrorMessage(null);
				}, true).schedule(60000);
			}
		});
	}

	@Override
	public void setMessage(String newMessage, int newType) {
		super.setMessage(newMessage, newType);
	}
	
	public Button createButton(String label, Supplier<Integer> runner) {
		// The supplier's result picks the outcome: when UiUtils.isZero accepts it the base OK
		// handling runs, when isOne accepts it the base cancel handling runs, and otherwise the
		// dialog stays open. Calling super skips any okPressed or cancelPressed override in a
		// subclass, such as one that validates input.
		return createButton(buttonsComposite, additionalButtonsId.incrementAndGet(), label, false, () -> {
			int response = runner.get();
			if(UiUtils.isZero(response)) {
				super.okPressed();
			} else if(UiUtils.isOne(response)){
				super.cancelPressed();
			}
		});
	}
	
	public Button createButton(Composite parent, int id, String label, boolean defaultButton, Runnable runner) {
		Button createButton = createButton(parent, id, label, defaultButton);
		// The runner is attached as an extra selection listener, on top of the buttonPressed
		// handling the base button already gets.
		createButton.addSelectionListener(UiUtils.createSelectionAdapter((e) -> runner.run()));
		return createButton;
	}
	
	@Override
	public void accept(StatusMessage msg) {
		// A null or blank message clears both the info and the error text.
		if (msg != null && !Dtils.isBlank(msg.getMessage())) {
			if (msg.isError()) {
				setErrorMessage(msg.getMessage());
			} else {
				setInfoMessage(msg.getMessage());
			}
		} else {
			setInfoMessage(null);
			setErrorMessage(null);
		}
	}

}
