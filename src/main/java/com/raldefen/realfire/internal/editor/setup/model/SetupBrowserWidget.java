/*
 * Composite with an embedded web browser driven by a small toolbar and a URL field. The back and
 * forward buttons call the browser's history navigation, and pressing Enter in the URL field loads
 * the typed text into the browser. Focusing the field selects its text, so typing replaces the
 * whole address.
 */
package com.raldefen.realfire.internal.editor.setup.model;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

/**
 * A two-column grid: the navigation toolbar at natural width, then the URL field, and the browser
 * below both.
 */
public class SetupBrowserWidget extends Composite {
	Text txtUrl;
	Browser browser;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 */
	public SetupBrowserWidget(Composite parent) {
		super(parent, SWT.NONE);

		// createToolBar creates every child, the URL field and the browser included, and sets this
		// composite's layout.
		createToolBar(this);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	private String url;


	private void createToolBar(Composite parent) {
		setLayout(new GridLayout(2, false));
		
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

		ToolItem tltmRefresh = new ToolItem(toolBar, SWT.NONE);
		tltmRefresh.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/refresh.png"));

		ToolItem tltmDropDown = new ToolItem(toolBar, SWT.DROP_DOWN);
		tltmDropDown.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/next_nav.png"));

		ToolItem tltmPrevious = new ToolItem(toolBar, SWT.NONE);
		tltmPrevious.addSelectionListener(new CheckedSelectionAdapter() {

			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				// The browser field is created later in createToolBar; the listener reads it only
				// when clicked, by which time it exists.
				browser.back();
			}

		});
		tltmPrevious.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/previous.png"));

		ToolItem tltmNext = new ToolItem(toolBar, SWT.NONE);
		tltmNext.addSelectionListener(new CheckedSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				browser.forward();
			}
		});
		tltmNext.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/next.png"));

		txtUrl = new Text(parent, SWT.BORDER);
		txtUrl.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Selecting everything on focus lets a new address overwrite the old one instead
				// of being inserted into it.
				txtUrl.selectAll();
			}
		});
		txtUrl.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (UiUtils.isEnterKey(e)) {
					// The typed text is passed to setUrl unchanged on Enter; other keys do nothing
					// here.
					browser.setUrl(txtUrl.getText());
				}
			}
		});

		txtUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Created last so that GridLayout, which places children in creation order, puts it on a
		// second row under the toolbar and URL field.
		browser = new Browser(parent, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	}

}
