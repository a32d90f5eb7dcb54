/*
 * Wraps an SWT Browser in a disposable composite, optionally with a toolbar above it, and forwards
 * URL reads and writes to the browser. The constructor creates the toolbar before the browser, so
 * the toolbar comes first in the parent's layout.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class BrowserComposite extends DisposableComposite {
    /**
     * Assigned by the constructor, so setUrl and getUrl can use it once construction returns.
     */
    private Browser browser;

    public BrowserComposite(Composite parent, boolean addSearch) {
        super(parent);
        if(addSearch) {
            addSearchBar(this);
        }
        createBrowser(this);
    }

    private void createBrowser(Composite parent) {
        browser = new Browser(parent, SWT.NONE);
        // The browser fills and grabs spare space in both directions and spans three columns and
        // two rows of the grid.
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3,2));
    }

    private void addSearchBar(Composite parent) {
        new ActionToolBar(parent);
    }

    @Override
    protected void checkSubclass() {
    }

    public void setUrl(String url) {
        browser.setUrl(url);
    }

    public String getUrl() {
        return browser.getUrl();
    }
}
