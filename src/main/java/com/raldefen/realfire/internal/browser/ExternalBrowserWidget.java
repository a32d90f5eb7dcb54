/*
 * Wraps a BrowserComposite that is built in the constructor and loaded with the given URL. getText
 * returns the browser's current URL, not the string passed in.
 */
package com.raldefen.realfire.internal.browser;

import com.raldefen.realfire.internal.common.widgets.BrowserComposite;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;

import org.eclipse.swt.widgets.Composite;

public class ExternalBrowserWidget extends DisposableComposite {
	private String text;
	private BrowserComposite widget;
	
	public ExternalBrowserWidget(Composite parent, String text) {
		super(parent);
		this.text = text;
		createText(this);
	}


	private void createText(Composite holder) {
		widget = new BrowserComposite(holder, false);
		widget.setUrl(text);
	}

	
	public String getText() {
		return widget.getUrl();
	}
}
