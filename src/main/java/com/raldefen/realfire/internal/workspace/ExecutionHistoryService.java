/*
 * Keeps script execution history in memory, read from the workspace store when the singleton is
 * built and ordered newest first. Each new execution goes to the head of the list, is folded into
 * any older item with the same dedupe key, and is trimmed to the licensed row limit. The list is
 * then saved and an ExecutionHistory_Updated event is fired; removals and renames follow the same
 * path, while save and flush write without an event.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExecutionHistoryService {

	public static final ExecutionHistoryService instance = new ExecutionHistoryService();

	private WorkspaceManager historyStore = WorkspaceManager.instance;
	private EventService notifier = EventService.instance;
	/**
	 * historyStore is declared above, so its initializer has already run when this one reads from
	 * it.
	 */
	private List<ExecutionHistoryItem> items = historyStore.readExecutionHistory();

	public ExecutionHistoryService() {
		sortNewestFirst();
		applyHistoryLimit();
	}

	/**
	 * With no license loaded the list is left as is. A limit of 0 clears it; otherwise only the
	 * first maxFetchRows items, the newest, are kept. For example, 250 items with a limit of 100
	 * keep items 0 to 99. The isEmpty check matters because partitioning an empty list yields no
	 * chunk 0.
	 */
	private void applyHistoryLimit() {
		if (LicenseService.instance.loadLicense() == null) {
			return;
		}
		int maxFetchRows = LicenseGuard.instance.getMaxFetchRows();
		if (maxFetchRows == 0 || items.isEmpty()) {
			items.clear();
		} else {
			items = new ArrayList<>(Lists.partition(items, maxFetchRows).get(0));
		}
	}

	public List<ExecutionHistoryItem> getItems() {
		return items;
	}

	public List<ExecutionHistoryItem> getItemsByType(ScriptType type) {
		return items.stream().filter(i -> i.getType() == type).collect(Collectors.toList());
	}

	private void sortNewestFirst() {
		Comparator<ExecutionHistoryItem> comparing = (i1, i2) -> i1.getExecutionDatetime()
				.compareTo((i2.getExecutionDatetime()));
		items.sort(comparing.reversed());
	}

	public ExecutionHistoryService addExecution(String connection, String script) {
		ExecutionHistoryItem item = new ExecutionHistoryItem(connection, script);
		insertItem(item);
		return this;
	}

	/**
	 * Adding at index 0 makes the new item the one that survives the merge. Merging before
	 * trimming stops duplicates from using up slots under the limit.
	 */
	private ExecutionHistoryService insertItem(ExecutionHistoryItem item) {
		items.add(0, item);
		mergeDuplicates();
		applyHistoryLimit();
		saveAndNotify();
		return this;
	}

	/**
	 * Keeps the first item for each dedupe key, which is the newest given the ordering. Each later
	 * match's time, plus its own prior executions, is added to the kept item. For example, with
	 * new A and old A at t1 holding priors [t0], the kept new A gains t1 then t0. The list is
	 * rewritten in place.
	 */
	private void mergeDuplicates() {
		Map<String, ExecutionHistoryItem> keyToItemMap = Dtils.newMapIgnoreCase();
		List<ExecutionHistoryItem> newItems = new ArrayList<>();
		for (ExecutionHistoryItem item : items) {
			String dedupeKey = item.getDedupeKey();
			if (!keyToItemMap.containsKey(dedupeKey)) {
				keyToItemMap.put(dedupeKey, item);
				newItems.add(item);
			} else {
				ExecutionHistoryItem nextItemToMergedTo = keyToItemMap.get(dedupeKey);
				nextItemToMergedTo.getPriorExecutions().add(item.getExecutionDatetime());
				nextItemToMergedTo.getPriorExecutions().addAll(item.getPriorExecutions());
			}
		}
		items.clear();
		items.addAll(newItems);
	}

	private void saveAndNotify() {
		historyStore.saveExecutionHistory(items);
		notifier.fire(EventType.ExecutionHistory_Updated);
	}
	
	public void save() {
		historyStore.saveExecutionHistory(items);
	}
	
	public void flush() {
		save();
	}

	/**
	 * Matches use equals and remove one occurrence per entry. Absent entries are skipped, and the
	 * save and event happen even if nothing was removed.
	 */
	public void removeItems(List<ExecutionHistoryItem> itemsToBeRemoved) {
		for (ExecutionHistoryItem item : itemsToBeRemoved) {
			int index = items.indexOf(item);
			if (index >= 0) {
				items.remove(index);
			}
		}
		saveAndNotify();
	}

	public void renameConnection(String fromName, String toName) {
		for (ExecutionHistoryItem item : items) {
			if (fromName.equalsIgnoreCase(item.getConnection())) {
				item.setConnection(toName);
			}
		}
		saveAndNotify();
	}

}
