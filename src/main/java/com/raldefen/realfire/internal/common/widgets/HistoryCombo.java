/*
 * Editable drop-down combo whose list is rebuilt from the fixed items plus the history that
 * TextHistoryService keeps under historyName. Every record or clear goes through the shared
 * TextHistoryService instance and then reloads the list, so combos with the same history name see
 * each other's entries on their next reload. The constructor loads the list once before attaching
 * the listeners.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.workspace.TextHistoryService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo that offers the texts entered before under its history name, after the given fixed items.
 * A text is recorded when Enter is pressed or the combo loses focus.
 */
public class HistoryCombo extends Combo {

	private final String historyName;
	private final List<String> fixedItems;

	public HistoryCombo(Composite parent, String historyName, List<String> fixedItems) {
		super(parent, SWT.BORDER | SWT.DROP_DOWN);
		this.historyName = historyName;
		// Copied, so later changes to the caller's list have no effect.
		this.fixedItems = fixedItems == null ? new ArrayList<>() : new ArrayList<>(fixedItems);
		reloadItems();

		// DefaultSelection fires on Enter in the text field. Focus loss also records, so text that
		// is typed and then left by tabbing away is kept too.
		addListener(SWT.DefaultSelection, e -> recordText());
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				recordText();
			}
		});
	}

	private void recordText() {
		String text = getText();
		// Null or whitespace-only text is never added to the history.
		if (text == null || text.isBlank()) {
			return;
		}
		TextHistoryService.instance.addToHistory(historyName, text);
		reloadItems();
	}

	/**
	 * Refills the drop-down and keeps the current text.
	 */
	private void reloadItems() {
		String text = getText();
		// LinkedHashSet puts the fixed items first and drops repeats: fixed [A, B] with history
		// [B, C] gives A, B, C.
		LinkedHashSet<String> items = new LinkedHashSet<>(fixedItems);
		List<String> history = TextHistoryService.instance.getHistory(historyName);
		if (history != null) {
			items.addAll(history);
		}
		// The text read before the items are replaced is written back afterwards, so the user's
		// entry stays in the field.
		setItems(items.toArray(new String[0]));
		setText(text);
	}

	public void clearHistory() {
		TextHistoryService.instance.clearHistory(historyName);
		reloadItems();
	}

	@Override
	protected void checkSubclass() {
		// Subclassing this SWT widget is intended
	}
}
