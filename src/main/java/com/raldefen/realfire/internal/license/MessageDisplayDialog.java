/*
 * Shows a license message as read-only text in a source editor, with a Wrap Text check box and,
 * when details text exists, a Details check box. buildContent disposes and recreates every widget
 * in the content area, and that rebuild is how a wrap change takes effect. DetailsToggleListener
 * only swaps the editor text through getDisplayedText. Close ends the dialog through
 * buttonPressed, while Compare Editions and Upgrade open web pages through their own listeners.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class MessageDisplayDialog extends BaseDialog {
	private String message;
	private String details;
	SourceEditor contentPanel;
	private Button detailsButton;
	/**
	 * Read by getDisplayedText and flipped by DetailsToggleListener.
	 */
	boolean showDetails = false;
	private Composite content;
	private boolean compact;
	/**
	 * Read only when the editor is built, so a change needs the rebuild that toggleWrap performs.
	 */
	boolean wrapText = true;
	Button wrapButton;

	public MessageDisplayDialog(Shell parentShell, String message) {
		this(parentShell, false, message, null);
	}

	private MessageDisplayDialog(Shell parentShell, boolean compact, String message, String details) {
		super(parentShell, "MessageDisplayDialog", false);
		this.compact = compact;
		this.message = message;
		this.details = details;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/access_wizban.png"));

		content = (Composite) super.createDialogArea(parent);
		GridLayout parentLayout = (GridLayout) content.getLayout();
		// Two columns let the editor span the full width while the check boxes sit side by side
		// beneath it.
		parentLayout.numColumns = 2;
		parentLayout.marginWidth = 5;
		parentLayout.marginHeight = 5;

		buildContent(content);

		setTitle("Realfire License Message");

		return content;
	}

	private void buildContent(Composite composite) {
		// Old children are disposed first, so a rebuild replaces the editor and check boxes
		// instead of adding a second set below them.
		UiUtils.disposeChildren(composite);

		this.contentPanel = new SourceEditor(composite, wrapText, true, false, true);
		contentPanel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		if (this.compact) {
			// Compact mode shows the text in dark red.
			contentPanel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}
		contentPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		contentPanel.setText(getDisplayedText());

		if (this.details != null) {
			this.detailsButton = new Button(composite, SWT.CHECK);
			detailsButton.setText("Details");
			detailsButton.setSelection(showDetails);
			detailsButton.addSelectionListener(new DetailsToggleListener(this));
		}

		this.wrapButton = new Button(composite, SWT.CHECK);
		wrapButton.setText("Wrap Text");
		wrapButton.setSelection(wrapText);
		wrapButton.addSelectionListener(new WrapTextListener(this));

		// The layout is redone after a rebuild so the new widgets get sized and shown.
		composite.layout(true, true);
	}

	/**
	 * Details win when showDetails is set; otherwise a non-blank message is shown, and failing
	 * that a fixed generic error text.
	 */
	final String getDisplayedText() {
		if (showDetails)
			return this.details;
		if (StringUtils.isNotBlank(this.message))
			return this.message;
		return "Error while processing the request";
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, "Close", true);

		// Both extra buttons use id 999, which buttonPressed ignores, so pressing them leaves the
		// dialog open and only their listeners act.
		createButton(parent, 999, "Compare Editions", false).addSelectionListener(new CompareEditionsListener(this));
		createButton(parent, 999, "Upgrade", false)
				.addSelectionListener(UiUtils.createSelectionAdapter(e -> UiUtils.openUrl(RealfireUrls.instance.buyUrl())));
	}

	/**
	 * Flips the flag, then rebuilds the content so the new wrap setting reaches a fresh editor.
	 */
	protected void toggleWrap() {
		this.wrapText = !this.wrapText;
		buildContent(this.content);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
			case IDialogConstants.CLOSE_ID:
				super.okPressed();
				break;
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed starting size in pixels: 600 wide by 300 high.
		return new Point(600, 300);
	}
}
