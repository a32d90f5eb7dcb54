/*
 * A read-only combo that shows labels but reads and writes keys, using a two-way map from key to
 * label. setText takes a key and shows its label, and getText turns the shown label back into its
 * key. MappedComboListener passes each selection to handleSelection, which runs the validator and
 * rolls back to lastValue if it refuses. Otherwise handleSelection updates lastValue and calls the
 * one listener stored by addSelectionListener.
 */
package com.raldefen.realfire.internal.common;

import static com.raldefen.common.core.utils.Dtils.initMap;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.isUpdated;

import com.raldefen.common.core.utils.Dtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo box that allows to set labels and keep master values with mappings
 *
 */
public class MappedCombo extends Combo {
	
	/**
	 * Keys are the real values and values are labels; labels must be unique, because BiMap rejects
	 * a second key with the same value.
	 */
	private BiMap<String, String> labelMap = HashBiMap.create();
	private SelectionListener selectionListener;
	/**
	 * Last accepted key; handleSelection compares against it so it acts only on a real change, and
	 * uses it to roll back.
	 */
	private String lastValue = null;
	private boolean allowEmpty;
	private Function<String, Boolean> validator;

	public MappedCombo(Composite parent, Map<String, String> labelMap, String currentValue) {
		this(parent, labelMap, currentValue, true);
	}

	/**
	 * Init mapped combo
	 * 
	 * @param parent
	 * @param map
	 * @param currentValue
	 * @param allowEmpty
	 */
	public MappedCombo(Composite parent, Map<String, String> map, String currentValue, boolean allowEmpty) {
		super(parent, SWT.READ_ONLY);
		this.allowEmpty = allowEmpty;
		setMappings(initMap(map));
		if (isNotBlank(currentValue)) {
			setText(currentValue);
		}
		
		lastValue = currentValue;
		// Calls the super method because this class's own addSelectionListener only stores a
		// listener.
		super.addSelectionListener(new MappedComboListener(this));
	}
	
	protected void handleSelection(SelectionEvent e) {
		
		// Nothing happens when the selection yields the same key as before.
		if (isUpdated(lastValue, getText())) {
			if (validator != null ) {
				if (!validator.apply(getText())) {
					// Restores the previous label; setText also sets lastValue to that key again.
					setText(lastValue);
					return;
				}
			}
			
			lastValue = getText();
			if (selectionListener != null) {
				selectionListener.widgetSelected(e);
			}
		}
	}
	
	private String[] getItemLabels() {
		List<String> list = this.labelMap.values().stream().collect(Collectors.toList());
		// Labels are sorted ignoring case, so the combo does not follow the map's order: labels
		// "b" and "A" show as "A", "b".
		list.sort((s1, s2) -> {
			return Dtils.compareStringsIgnoreCase(s1, s2);
		});
		if (!allowEmpty) {
			// When allowEmpty is false, an empty entry is placed first.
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
		// A label with no key, such as the empty entry, gives null.
		return this.labelMap.inverse().get(label);		
	}
	
	/**
	 * Set master value
	 */
	@Override
	public void setText(String text) {
		// A key with no label or a blank label leaves the shown item unchanged but still sets
		// lastValue.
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
		this.selectionListener = selectionListener; 
	}
	
	/**
	 * Attach validator function to validate changed values
	 * @param f
	 */
	public void setValidator(Function<String, Boolean> f) {
		this.validator = f;
	}

	public void setMappings(Map<String, String> values) {
		System.out.println("Setting values " + values);
		// Clears first so keys from earlier mappings do not linger, then rebuilds the shown items
		// from the new labels.
		this.labelMap.clear();
		values.forEach((key, value) -> {
			this.labelMap.put(key, value);
		});
		setItems(getItemLabels());
	}

}
