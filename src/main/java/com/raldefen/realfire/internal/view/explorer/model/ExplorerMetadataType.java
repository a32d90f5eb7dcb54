/*
 * Tree node for one metadata type, whose path is the type's folder. Loading takes one of two
 * paths. Foldered types first list their folder type, build a folder node for each matching
 * folder, and then load every folder's contents in parallel. Other types list their components
 * through the base loadMetadataList, and Aura types also fetch the details of each bundle.
 * getMetadataListReqs gives the single list request for this type.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ExplorerMetadataType extends ExplorerMetadataContainer {

	private MetadataType type;

	public ExplorerMetadataType(ExplorerBase parent, MetadataType type) {
		super(parent, type.getFolder());

		this.type = type;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		List<ExplorerBase> children = null;
		if (type.isFolderedType()) {
			children = loadFolders(monitor);
		} else {
			children = loadMetadataList(Dtils.listOf(new MetadataListReq(type, null)), monitor);
			if (type.isAura()) { // Fetch bundles to display sub-files
				for (ExplorerBase e : children) {
					if (getHandler().hasLocalFile(getFileName())) {
						e.fetchDetails(monitor);
					}
				}
			}
		}
		return children;
	}

	private List<ExplorerBase> loadFolders(IProgressMonitor monitor) {
		List<ExplorerBase> children = new ArrayList<ExplorerBase>();
		Map<String, ExplorerBase> childsMap = new StringMap();

		MetadataListResult res = getHandler().listMetadataBatch(
				Dtils.listOf(new MetadataListReq(type.getFolderType(), null)), isForceRefresh(), false);
		MetadataFilters filters = Preferences.getExplorerMetadataFilters();
		String namespace = conn.getOrgInfo().getNamespace();

		for (MetadataResource mr : res.getComponents()) {
			if (filters.isMatchesFilters(namespace, mr)) {
				// The type-folder prefix is stripped before the folder node is built; e.g. with a
				// folder of "reports", "reports/Sales" becomes "Sales".
				addChild(children, childsMap, new ExplorerMetadataFolder(this, type,
						StringUtils.removeStart(mr.getFileName(), type.getFolder() + "/")));
			}
		}

		if (type.isFolderedType()) {
			ParallelExecutor exec = new ParallelExecutor("Initializing Metadata Folders and List", 10);
			// Each folder's fetchDetails runs as its own task, and all tasks share the same
			// monitor.
			for (ExplorerBase c : children) {
				exec.submit(() -> {
					c.fetchDetails(monitor);
				});
			}
			// Blocks until every task finishes, so the folders are returned already loaded.
			exec.await();
		}

		return children;
	}

	public MetadataType getType() {
		return type;
	}

	@Override
	public List<MetadataListReq> getMetadataListReqs() {
		return Dtils.listOf(new MetadataListReq(type));
	}
}
