/*
 * Builds the "Metadata" group under a connection. Loading describes the org's metadata types,
 * keeps the parent types the explorer filters allow, adds a node for each, then fetches every type
 * node in parallel under one progress task and waits for all to finish. A metadata API auth
 * failure is caught and flagged, so the label reads "no api access" instead of failing the load.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerMetadata extends ExplorerMetadataContainer {

	/**
	 * Set during each load when the metadata API rejects authentication, and read by the label.
	 */
	private boolean noApiAccess;
	
	public ExplorerMetadata(ExplorerConnection explorerConnection) {
		super(explorerConnection, null);
	}
	
	public void clearCache() {
	    // Only calls stopLoading, so any loaded children stay in place.
	    stopLoading();
	}
	
	@Override
	public String getName() {
		return "Metadata";
	}
	
	@Override
	public StyledString getLabelInternal() {
		
		if (noApiAccess) {
			StyledString s = new StyledString("Metadata");
			s.append(" [no api access]", StyledString.QUALIFIER_STYLER);
			return s;
		}
		
		return super.getLabelInternal();
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// The force flag is read once here and handed to every type node, so the whole list
		// refreshes or none of it does.
		boolean forceRefresh = isForceRefresh();
		
		List<ExplorerBase> children = new ArrayList<>();
		StringMap typeMap = new StringMap();
		// Cleared at the start of each load, so a later successful load drops the "no api access"
		// label.
		noApiAccess = false;

		try {
			monitor.subTask("Initializing Metadata Types...");
			MetadataFilters filters = Preferences.getExplorerMetadataFilters();
			// Only parent types pass, narrowed by the filter set when it is not empty.
			List<MetadataType> types = conn.getMetadataManager().describe().getTypes().stream()
					.filter(t -> isIncludeType(t, filters))
					.collect(Collectors.toList());
			
			for (MetadataType type : types) {
				// Each type node goes through addChild with the shared typeMap.
				addChild(children, typeMap, new ExplorerMetadataType(this, type));
			}
			
			// Child fetching starts only after every type node has been added.
			conn.runWithProgress("Initializing Metadata List...", m -> initMetadataList(forceRefresh, children, m));
		
		} catch (MetadataApiAuthException e) {
			// no access to the metadata api
			noApiAccess = true;
		}
		
		return children;
	}
	

	private void initMetadataList(boolean force, List<ExplorerBase> nodes, IProgressMonitor monitor) {
		
		// Each node's fetch is submitted to the executor, and await makes this method return only
		// after the submitted fetches end.
		ParallelExecutor executor = new ParallelExecutor("Initializing Metadata List", 10);
		
		for (ExplorerBase n : Dtils.listOf(nodes)) {
			// Set before submitting, so each fetch sees the flag when it runs.
			n.setForceRefresh(force);
			executor.submit(() -> n.fetchDetails(monitor));
		}
		
		executor.await();
	}
	

	private boolean isIncludeType(MetadataType type, MetadataFilters filters) {
		if (type.isParent()) {
			// An empty filter set admits every parent type.
			if (filters.getMetadataTypes().isEmpty() || filters.getMetadataTypes().contains(type)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "ExplorerMetadata [" + conn.getName() + "]";
	}
}
