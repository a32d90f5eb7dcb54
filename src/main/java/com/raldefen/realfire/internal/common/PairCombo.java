package com.raldefen.realfire.internal.common;

import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.isUpdated;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo box that allows to set labels and keep master values with mappings and maintain order
 * 
 * <p>
 * If combo is read only, set text to label and read value
 * </p>
 *
 */
public class PairCombo extends Combo {
	
	private BiMap<String, String> labelMap = HashBiMap.create();
	private SelectionListener selectionListener;
	private String lastValue = null;
	private boolean allowEmpty;
	private Function<String, Boolean> validator;
	/**
	 * Items keep the order given, unlike MappedCombo, which sorts its labels.
	 */
	private List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
	private Consumer<String> changeListener;

	public PairCombo(Composite parent, List<Pair<String, String>> pairs, String currentValue) {
		this(parent, pairs, currentValue, true);
	}

	/**
	 * Init combo
	 * 
	 * @param parent
	 * @param pairs
	 * @param currentValue
	 * @param allowEmpty
	 */
	public PairCombo(Composite parent, List<Pair<String, String>> pairs, String currentValue, boolean allowEmpty) {
		super(parent, SWT.READ_ONLY);
		this.allowEmpty = allowEmpty;
		setPairs(pairs);
		if (isNotBlank(currentValue)) {
			setText(currentValue);
		}
		
		lastValue = currentValue;
		super.addSelectionListener(new PairComboListener(this));
	}
	
	private void setPairs(List<Pair<String, String>> pairs) {
		// The list is stored as given, not copied.
		this.pairs = pairs;
		this.labelMap.clear();
		for (Pair<String, String> pair : pairs) {
			// Two pairs with the same right value make the BiMap put throw. A repeated left value
			// overwrites the earlier entry.
			this.labelMap.put(pair.getLeft(), pair.getRight());
		}
		
		setItems(getItemLabels());
	}

	protected void handleSelection(SelectionEvent e) {
		
		// Reacts only when the value changed. A rejected value is restored, and neither listener
		// runs.
		if (isUpdated(lastValue, getText())) {
			if (validator != null ) {
				if (!validator.apply(getText())) {
					setText(lastValue);
					return;
				}
			}
			
			lastValue = getText();
			if (selectionListener != null) {
				selectionListener.widgetSelected(e);
			}
			
			// Runs after the selection listener, receiving the newly accepted value.
			if (changeListener != null) {
				changeListener.accept(lastValue);
			}
		}
	}
	
	
	
	private String[] getItemLabels() {
		// Items follow pair order, and the right side of each pair is the text shown.
		List<String> list = Dtils.mapValues(pairs, pair -> pair.getRight());
		if (!allowEmpty) {
			list.add(0, "");
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	protected void checkSubclass() {
		// Subclassing this SWT widget is intended
	}
	
	/**
	 * Get master value
	 */
	@Override
	public String getText() {
		String label = super.getText();
		return this.labelMap.inverse().get(label);		
	}
	
	/**
	 * Set master value
	 */
	@Override
	public void setText(String text) {
		if (isNotBlank(this.labelMap.get(text))) {
			super.setText(this.labelMap.get(text));
		}
		lastValue = text;
	}

	/**
	 * Attach event handler to combo. Replaces any previously attached handler
	 */
	@Override
	public void addSelectionListener(SelectionListener selectionListener) {
		// Keeps a single external listener. The internal PairComboListener, added through super,
		// stays attached.
		this.selectionListener = selectionListener; 
	}
	
	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public PairCombo setChangeListener(Consumer<String> changeListener) {
		this.changeListener = changeListener;
		return this;
	}
	
}
