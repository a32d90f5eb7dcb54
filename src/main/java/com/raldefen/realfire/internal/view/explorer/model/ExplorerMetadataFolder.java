/*
 * Tree node for one folder of a metadata type. It loads its children by building a single
 * MetadataListReq for the type and folder and passing it to loadMetadataList from the container
 * base.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One folder of a foldered metadata type (reports, dashboards, documents, email templates), e.g.
 * reports/MyReports. Its children are the components of the type listed in that folder.
 */
public class ExplorerMetadataFolder extends ExplorerMetadataContainer {

	private MetadataType type;
	private String folder;

	public ExplorerMetadataFolder(ExplorerBase parent, MetadataType type, String folder) {
		// The node name joins the type's folder and this folder with "/", e.g. "documents" and
		// "Shared" give "documents/Shared". The type must not be null because getFolder is called
		// on it here.
		super(parent, type.getFolder() + "/" + folder);
		this.type = type;
		this.folder = folder;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// Builds the request each time it loads, from the same type and folder that
		// getMetadataListReqs exposes.
		return loadMetadataList(getMetadataListReqs(), monitor);
	}

	public MetadataType getType() {
		return type;
	}

	public String getFolder() {
		return folder;
	}

	@Override
	public List<MetadataListReq> getMetadataListReqs() {
		return Dtils.listOf(new MetadataListReq(type, folder));
	}
}
