/*
 * Builds a node for an Aura bundle folder that lists the bundle's files from the local workspace.
 * It reads the bundle from the org only when the workspace folder is missing or a forced refresh
 * is asked for, then adds a sub-file node for each file. "-meta.xml" files are shown only when the
 * metadata filters allow them.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExplorerMetadataAuraFolder extends ExplorerMetadataFile {

	public ExplorerMetadataAuraFolder(ExplorerBase parent, String fileName) {
		super(parent, fileName);
	}
	
	@Override
	protected String getImageId() {
		return "metadata_folder.png";
	}

	@Override
	public boolean hasChildren() {
		// Always expandable, since bundle files are only listed on load.
		return true;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		List<ExplorerBase> children = new ArrayList<>();

		File work = new File(getWorkspaceFile());
		// An existing workspace folder is reused unless a forced refresh is asked for, so a normal
		// expand reads the org at most once.
		if (!work.exists() || isForceRefresh()) {
			getHandler().readFilesIfStale(Dtils.listOf(getFileName()), isForceRefresh(), monitor);
		}
		
		MetadataFilters filters = Preferences.getExplorerMetadataFilters();		
		// Paths are listed after any read, so a folder written by the read is picked up.
		List<String> files = Dtils.listPaths(work, null);
		
		for (String file : files) {
			// Child names are the folder name plus the listed path, e.g. folder "myCmp" and file
			// "myCmp.js" give "myCmp/myCmp.js".
			if (file.endsWith("-meta.xml")) {
				if (filters.isShowMetaXmls()) {
					children.add(new ExplorerMetadataMetaXmlFile(this, getFileName() + "/" + file));
				}
			} else {
				children.add(new ExplorerMetadataSubFile(this, getFileName() + "/" + file));
			}
		}
		
		return children;
	}
}
