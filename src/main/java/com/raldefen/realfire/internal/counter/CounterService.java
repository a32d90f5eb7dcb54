/*
 * Hands out increasing numbers per counter name, stored as JSON in workspace files. increment
 * reads the file, or starts from an empty Counters if it is absent, bumps one name and writes the
 * whole object back. It is synchronized, so two callers in this process cannot both get the same
 * value.
 */
package com.raldefen.realfire.internal.counter;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.counter.model.Counters;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

public class CounterService {
	public static CounterService instance = new CounterService();
	
	private CounterService() {
	}
	
	public synchronized Integer increment(String counterFileName, String counterName) {
		Counters counters = Dtils.firstNotNull(WorkspaceManager.instance.readJsonIfExists(counterFileName, Counters.class), new Counters());
		int newVal = counters.getNewCount(counterName);
		WorkspaceManager.instance.writeJson(counterFileName, counters);
		return newVal;
	}
}
