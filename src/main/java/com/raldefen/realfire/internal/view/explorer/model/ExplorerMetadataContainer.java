/*
 * Folder node that passes its path to ExplorerMetadataBase and shows the folder icon; isFolder is
 * true for it and for every subclass.
 */
package com.raldefen.realfire.internal.view.explorer.model;

/**
 * Base for Metadata Folders
 */
public class ExplorerMetadataContainer extends ExplorerMetadataBase {

	public ExplorerMetadataContainer(ExplorerBase parent, String folder) {
		super(parent, folder);
	}

	@Override
	protected String getImageId() {
		return "metadata_folder.png";
	}
}
