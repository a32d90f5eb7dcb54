/*
 * Builds a header for one object's details: a toolbar menu button on the left, then a wrapping
 * read-only summary of the connection name and the object summary, then an empty label in the
 * third grid cell. Everything is built in the constructor, and the summary is filled once at its
 * end. Clicking the summary copies its text to the clipboard, and opening the menu fills it with
 * the object's context actions inside a connection progress task.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SobjectDetailsComposite extends Composite {
	private Refresher utility = new Refresher();
	private SobjectDetails sobjectDetails;
	private ActionToolBar contextMenu;
	private SalesforceConnection connection;
	private Text summaryText;
	private Composite headerComposite;

	public SobjectDetailsComposite(Composite parent, SalesforceConnection connection, SobjectDetails sobjectDetails) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.sobjectDetails = sobjectDetails;

		GridLayout gridLayout = new GridLayout(1, false);
		// Margins and spacing are zero so the header sits flush with the surrounding area.
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		headerComposite = new Composite(this, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout(3, false);
		gridLayout_1.verticalSpacing = 0;
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		gridLayout_1.horizontalSpacing = 0;
		headerComposite.setLayout(gridLayout_1);
		headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		createMenu(headerComposite);
		createSummaryText(headerComposite);
		// Fills the third column of the three-column header grid.
		new Label(headerComposite, SWT.NONE);

		// Must follow createSummaryText, since it writes into summaryText and lays out
		// headerComposite.
		updateSummary();

	}

	private void createSummaryText(Composite headerComposite) {
		summaryText = new Text(headerComposite, SWT.WRAP | SWT.READ_ONLY);
		summaryText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		summaryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		summaryText.addMouseListener(
				UiUtils.createRunnableMouseAdapter(() -> UiUtils.copyToClipboard(summaryText.getText())));
	}

	/**
	 * The text reads "<connection name> - <summary>". The header is laid out again because the
	 * text width changes.
	 */
	private void updateSummary() {
		summaryText.setText(new StringBuilder().append(connection.getName()).append(" - ")
				.append(sobjectDetails.getSummary()).toString());
		headerComposite.layout();
	}

	private void createMenu(Composite panel) {
		contextMenu = new ActionToolBar(panel);
		contextMenu.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, false, 1, 1));

		contextMenu.addMenuItem("Menu", ImageProvider.iconNameForSobject(sobjectDetails), menu -> {
			// The menu entries are added inside a progress task of the connection, and the
			// one-element list holds only this object's details.
			connection.runWithProgress("Adding Connections...", monitor -> {
				ContextMenuPopulator.addSobjectMenu(menu, sobjectDetails, Dtils.<Object>listOf(sobjectDetails), true);
			});
		});
	}
}
