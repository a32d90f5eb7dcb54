package com.raldefen.realfire.internal.view.datagrid;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Status-line label that hides itself while its message is empty and reappears when text arrives.
 */
public class StatusContribution extends ControlContribution {

	/**
	 * The preferred width of the status line message in characters, or <code>-1</code>
	 * if not initialized.
	 */
	private int preferredCharCount = -1;

	/**
	 * The label control.
	 */
	private CLabel label;

	/**
	 * The parent composite used to calculate the label control height
	 */
	private Composite parentComposite = null;

	/**
	 * The message text currently displayed.
	 */
	private String text = ""; //$NON-NLS-1$
	
	private int labelWidth = -1;
	
	private int labelHeight = -1;


	public StatusContribution() {
		super("com.raldefen.internal.view.soqlquery.StatusContributionItem");
	}

	@Override
	public Control createControl(Composite parent) {
		parentComposite = parent;

		label = new CLabel(parentComposite, SWT.SHADOW_NONE | SWT.RIGHT);
		// The blank placeholder gives computeSize a width to measure in the default path, where
		// preferredCharCount is -1.
		label.setText("                                                                "); //$NON-NLS-1$

		// set default sizes
		if (preferredCharCount == -1) {
			Point preferredSizeInPixels = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			labelWidth = preferredSizeInPixels.x;
			labelHeight = preferredSizeInPixels.y;
		} else if(labelWidth < 0){
			// Character-count sizing runs only once, while labelWidth is unset. For example, 40
			// characters at an average width of 7 px give a 280 px hint.
			GC gc = new GC(parentComposite);
			gc.setFont(parentComposite.getFont());
			FontMetrics fontMetrics = gc.getFontMetrics();
			labelWidth = preferredCharCount * fontMetrics.getAverageCharWidth();
			labelHeight = fontMetrics.getHeight();
			// clean up
			gc.dispose();
		}
		StatusLineLayoutData layoutData = new StatusLineLayoutData();
		layoutData.widthHint = labelWidth;
		label.setLayoutData(layoutData);
		
		return label;
	}

	/**
	 * The red colour must be set after setMessageText, because that method resets the colour to
	 * black.
	 */
	public void showMessage(String message){
		setMessageText(message);
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
	}
	
	/**
	 * Sets the given message text. This is simple auxiliary text describing the general state of the application (for
	 * example, the contents of the status line).
	 *
	 * @param newText
	 *            the message text
	 */
	public void setMessageText(String newText) {
		// Null messages fail the assertion. createControl must have run first, since the label is
		// used directly here.
		Assert.isNotNull(newText);
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		
		// Escape mnemonics
		text = LegacyActionTools.escapeMnemonics(newText);
		if (label != null && !label.isDisposed()) {
			label.setText(text);
		}

		// Empty text hides the item and forces the manager to relayout.
		if (text.length() == 0) {
			if (isVisible()) {
				setVisible(false);
				IContributionManager manager = getParent();
				if (manager != null) {
					manager.update(true);
				}
			}
		} else {
			// While preferredCharCount is -1, every non-empty message forces a manager update, not
			// only the first after hiding.
			if (!isVisible() || preferredCharCount == -1) {
				setVisible(true);
				IContributionManager manager = getParent();
				if (manager != null) {
					manager.update(true);
				}
			}
		}
	}


}
