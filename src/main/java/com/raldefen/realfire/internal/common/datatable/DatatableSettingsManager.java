/*
 * Saves and restores column order and widths for data tables, keyed by table name, in a JSON
 * settings file of the workspace. The store is read lazily on first use and kept in memory, and
 * each store or remove writes the whole store back. Any exception while applying settings is
 * logged as a warning, not thrown.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatatableSettingsManager {

	private static final Logger logger = LoggerFactory.getLogger(DatatableSettingsManager.class.getName());

	public final static DatatableSettingsManager instance = new DatatableSettingsManager();
	private WorkspaceManager workspace = WorkspaceManager.instance;
	private ModelCache settings = null;

	private DatatableSettingsManager() {
	}

	public <T> void applyDefaultSettings(DatatableConfig<T> table) {
		try {
			CacheEntry cacheEntry = getStoredSettings(table.getName(), "default");
			if (cacheEntry == null) {
				return;
			}
			applySettings(table, cacheEntry.getEntries());
		} catch (Exception e) {
			logger.warn("Exception while applying table settings " + e);
		}
	}

	public <T> void applySettings(DatatableConfig<T> table, List<TableColumnSetting> entries) {
		try {
			// Collectors.toMap throws on two columns with the same UI label; that exception is
			// caught below, and nothing is reordered.
			Map<String, DataTableColumn> columns = table.getColumns().stream()
					.collect(Collectors.toMap(item -> item.getUILabel(), item -> item));

			for (int i = 0; i < entries.size(); i++) {
				TableColumnSetting entry = entries.get(i);
				DataTableColumn column = columns.get(entry.getLabel());
				if (column == null) {
					continue;
				}
				// The max width field is reused to hold the stored position, and the sort below
				// orders columns by it: stored entries [B, A] give B 0 and A 1, so B comes first.
				// Columns without an entry keep their old max width as their sort key.
				column.setMaxWidth(i);
				column.setWidth(entry.getWidth());
			}
			table.getColumns()
					.sort((c1, c2) -> TypeUtils.compare(Integer.valueOf(c1.getMaxWidth()), c2.getMaxWidth()));

		} catch (Exception e) {
			logger.warn("Exception while applying table settings " + e);
		}
	}

	private CacheEntry getStoredSettings(String group, String name) {
		ModelCache cache = getSettingsStore();
		return cache.getEntry(group, name);
	}

	private ModelCache getSettingsStore() {
		if (settings == null) {
			settings = workspace.readJsonOrNew(workspace.getDatatableSettingsFile(), ModelCache.class);
		}
		return settings;
	}

	private void saveSettingsStore() {
		workspace.writeJson(workspace.getDatatableSettingsFile(), settings);
	}

	public void storeSettings(DatatableConfig<?> table, List<TableColumnSetting> layout) {
		getSettingsStore().putEntry(table.getName(), "default", new CacheEntry().setEntries(layout));
		saveSettingsStore();
	}

	public void removeSettings(String tableId) {
		getSettingsStore().removeGroup(tableId);
		saveSettingsStore();
	}
}
