/*
 * Shows the available version next to the installed one, the release notes or a hint, an optional
 * More Info button and the auto-download preference checkbox. Download and Install schedules a
 * RealfireUpdateJob with the same response and closes the dialog at once, so the download runs
 * after the dialog is gone. Later closes the dialog through its own listener. The response is read
 * while the dialog area is built, so it must not be null.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Tells that a newer version is available and offers to download and install it.
 */
public class NewVersionDialog extends BaseDialog {
	/**
	 * Offsets from CLIENT_ID keep these ids apart from the standard OK and Cancel ids that the
	 * base class handles.
	 */
	private static final int DOWNLOAD_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int LATER_ID = IDialogConstants.CLIENT_ID + 2;

	final CheckVersionResponse response;
	Button autoDownloadButton;

	public NewVersionDialog(Shell parentShell, CheckVersionResponse response) {
		super(parentShell, "NewVersionDialog", false);
		this.response = response;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("New Version Available");
		setMessage("Realfire " + Dtils.emptyIfNull(response.getLatestVersion()) + " is available. You have version "
				+ ProductInfo.versionString + ".");
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// When the release notes are blank, a one-line wrapped hint takes their place. Otherwise
		// the notes go into a read-only scrolling text box that takes up the spare space.
		if (Dtils.isNotBlank(response.getReleaseNotes())) {
			Text notes = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
			notes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			notes.setText(response.getReleaseNotes());
		} else {
			Label label = new Label(composite, SWT.WRAP);
			label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
			label.setText("Click 'Download and Install' to update now, or 'More Info' to read what is new.");
		}

		// The More Info button is added only when the response carries a URL.
		if (Dtils.isNotBlank(response.getMoreInfoUrl())) {
			Button moreInfoButton = new Button(composite, SWT.NONE);
			moreInfoButton.setText("More Info");
			moreInfoButton.addSelectionListener(new OpenMoreInfoListener(this));
		}

		autoDownloadButton = new Button(composite, SWT.CHECK);
		autoDownloadButton.setText("Automatically download and install updates");
		// The checkbox starts from the stored preference, and AutoUpdateListener handles changes
		// to it.
		autoDownloadButton.setSelection(Preferences.isAutoDownloadUpdates());
		autoDownloadButton.addSelectionListener(new AutoUpdateListener(this));

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, DOWNLOAD_ID, "Download and Install", true);
		// buttonPressed passes Later on to the base class, so its CloseDialogListener is what
		// closes the dialog.
		Button later = createButton(parent, LATER_ID, "Later", false);
		later.addSelectionListener(new CloseDialogListener(this));
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == DOWNLOAD_ID) {
			// The job is scheduled before close, so the download carries on in the background once
			// the dialog is gone.
			new RealfireUpdateJob(response).schedule();
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed starting size of 600 by 400 pixels.
		return new Point(600, 400);
	}
}
