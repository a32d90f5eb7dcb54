/*
 * Holds the loaded items, a deep-cloned baseline of each, and a filtered view for the table;
 * comparing items to the baseline gives the change tracking. snapshot must run after loading and
 * before any change check, since it alone creates the baseline and sorts the items. Row-index
 * methods address visibleItems, so indexes follow the current filter.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ActionsTogglerModel {

	private File rootDir; // the directory the metadata was retrieved into
	/**
	 * Holds JSON deep clones, so later edits to live items do not touch it.
	 */
	private Map<String, ActionToggleItem> baseline; // set of items that can be viewed as original ones
	
	private List<ActionToggleItem> items = new ArrayList<>();
	private List<ActionToggleItem> visibleItems = new ArrayList<>();
	private boolean onlyChanged;
	private String filterText;
	
	public void snapshot() {
		baseline = Dtils.newMapIgnoreCase();
		// Sorted ignoring case by the combined UI label; visibleItems is reset to the full list,
		// dropping any filter until the next filter change.
		items = items.stream().sorted((a,b) -> Dtils.compareStringsIgnoreCase(a.getUILabel(), b.getUILabel())).collect(Collectors.toList());
		visibleItems = items;
		for(ActionToggleItem item : items)
			baseline.put(item.getKey(), (ActionToggleItem) JsonMapper.INSTANCE.deepClone(item));
	}
	
	public List<ActionToggleItem> getVisibleItems() {
		return visibleItems;
	}
	
	public File getRootDir() {
		return rootDir;
	}

	public ActionsTogglerModel setRootDir(File rootDir) {
		this.rootDir = rootDir;
		return this;
	}

	public ActionsTogglerModel addItem(ActionToggleItem item) {
		// Guards the add against concurrent callers.
		synchronized (items) {
			this.items.add(item);
		}
		return this;
	}

	public ActionToggleItem getItem(int index) {
		return this.visibleItems.get(index);
	}

	public boolean isItemChanged(int index) {
		return isChanged(getItem(index));
	}

	private boolean isChanged(ActionToggleItem item) {
		// Items with no baseline entry, such as ones added after snapshot, count as unchanged;
		// otherwise an item is changed only when its active flag differs.
		ActionToggleItem base = baseline.get(item.getKey());
		if (base == null)
			return false;
		
		return (item.isActive() ^ base.isActive());
	}
	
	public String getItemLabel(int index) {
		return null;
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
		applyFilter();
	}

	private void applyFilter() {
		if (Dtils.isBlank(this.filterText)) {
			this.visibleItems = this.items;
		} else {
			// Matches on a trimmed, lowercased substring, e.g. filter " Acc " matches any item
			// whose label contains "acc".
			String filterKey = this.filterText.trim().toLowerCase();
			this.visibleItems = items.stream().filter(i -> i.getUILabel().toLowerCase().contains(filterKey)).collect(Collectors.toList());
		}
		
		// Applied after the text filter, so both narrow the rows together.
		if (onlyChanged) {
			this.visibleItems = this.visibleItems.stream().filter(i -> isChanged(i)).collect(Collectors.toList());
		}
	}

	public String getSummary() {
		Map<String, Integer> countByType = new HashMap<>();
		for(ActionToggleItem item : items) {
			Integer count = countByType.get(item.getType().name());
			if (count == null)
				count = 1;
			else
				count = count + 1;
			countByType.put(item.getType().name(), count);
		}
		
		// Counts per type name, sorted ignoring case and joined by ", ", each shown as count,
		// title-cased type and "s".
		return countByType.keySet().stream().sorted(Dtils::compareStringsIgnoreCase)
				.map(type -> countByType.get(type) + " " + UiUtils.toTitleCase(type) + "s")
				.collect(Collectors.joining(", "));
	}

	public boolean itemHasReferences(int index) {
		return getItem(index).hasReferences();		
	}

	public List<String> getItemReferences(int index) {
		return getItem(index).getReferences();
	}

	public void restoreItem(Integer index) {
		ActionToggleItem item = getItem(index);

		// Restores only the active flag from the baseline.
		item.setActive(baseline.get(item.getKey()).isActive());
	}

	public boolean hasChanges() {
		for (ActionToggleItem item : this.items)
			if (isChanged(item))
				return true;
		return false;
	}

	public void clearAllReferences() {
		for(ActionToggleItem item : this.items)
			item.clearReferences();
	}

	/**
	 * Items still carrying references keep their old baseline and so still read as changed; all
	 * others adopt their current state as the new baseline.
	 */
	public void updateBaseline() {
		for(ActionToggleItem item : this.items) 
			if (!item.hasReferences())
				baseline.put(item.getKey(), (ActionToggleItem) JsonMapper.INSTANCE.deepClone(item));
	}

	public boolean hasAnyReferences() {
		for(ActionToggleItem item : this.items) 
			if (item.hasReferences())
				return true;
		return false;
	}

	public List<ActionToggleItem> getChangedItems() {
		return this.items.stream().filter(this::isChanged).collect(Collectors.toList());
	}

	public List<ActionToggleItem> getItems() {
		return items;
	}

	public ActionsTogglerModel setOnlyChanged(boolean onlyChanged) {
		this.onlyChanged = onlyChanged;
		applyFilter();
		return this;
	}
	
}
