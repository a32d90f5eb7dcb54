/*
 * Shows a URL in a browser widget inside an editor. The widget is created only when createWidget
 * runs. Until then the tooltip is the initial URL; after that it is whatever URL the browser
 * currently reports. Equality and hashing use only the URL, so two inputs for the same URL with
 * different names count as the same editor input.
 */
package com.raldefen.realfire.internal.browser;

import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ExternalBrowserEditorInput extends WidgetedEditorInput {
	private String url;
	private String name;
	/**
	 * Null until createWidget runs; getToolTipText relies on that null to fall back to url.
	 */
	private ExternalBrowserWidget widget;
	
	public ExternalBrowserEditorInput(String name, String url) {
		this.name = name;
		this.url = url;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("external_browser.gif");
	}

	@Override
	public String getToolTipText() {
		return widget == null ? url : widget.getText();
	}

	@Override
	public Control createWidget(Composite parent) {
		widget = new ExternalBrowserWidget(parent, url);
		return widget;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExternalBrowserEditorInput other = (ExternalBrowserEditorInput) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
}
