/*
 * Toolbar with a single menu item whose entries populate builds from the item list, and choosing
 * an entry passes its item to the action. The list is kept by reference and read whenever populate
 * runs.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class SelectableListComposite<T> extends DisposableComposite {

	private Consumer<T> action;
	private List<T> items;

	public SelectableListComposite(Composite parent, String label, List<T> items, Consumer<T> action) {
		super(parent);
		this.items = items;
		this.action = action;
		new ActionToolBar(this).addMenuItem(label, null, (tb) -> populate(tb));
	}

	// A null item adds a separator
	private void populate(MenuBuilder tb) {
		// Example: the items [a, null, b] give entry a, then a separator, then entry b.
		items.forEach(i -> {
			if (i == null) {
				tb.addSeparator();
				return;
			}
			tb.addItem(labelOf(i), () -> action.accept(i));
		});
	}

	private String labelOf(T t) {
		// Items that implement UILabelProvider show their UI label; all others fall back to
		// toString.
		return (t instanceof UILabelProvider) ? ((UILabelProvider) t).getUILabel() : t.toString();
	}

}
