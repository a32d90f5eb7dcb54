/*
 * Search-style text field that reports its content to a handler only after typing has paused for
 * 500 ms. Each change restarts the debounce. The final call moves onto the UI thread before it
 * reads the text and calls the handler. With a null handler no listener is added.
 */
package com.raldefen.realfire.internal.common;

import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import com.raldefen.realfire.internal.ui.UiUtils;

public class DebouncedText extends Text{
	
	private Function<Void> debouncer;

	public DebouncedText(Composite parent, Consumer<String> handler) {
		super(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
		if(handler != null) {
			debouncer = $.debounce(() -> {
				UiUtils.runOnUiThread(() -> {
					handler.accept(getText());
				});
				return null;
			}, 500);
			addModifyListener(UiUtils.createModifyListener(event -> {
				debouncer.apply();
			}));
		}
	}
	
	@Override
	protected void checkSubclass() {
		// no-op, by doing this we make class extendable
	}
	
}
