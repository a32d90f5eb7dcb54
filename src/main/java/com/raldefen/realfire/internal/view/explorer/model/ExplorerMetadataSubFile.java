/*
 * Leaf node that never has children and always uses the plain file icon, without the local-file
 * check that ExplorerMetadataFile makes.
 */
package com.raldefen.realfire.internal.view.explorer.model;

public class ExplorerMetadataSubFile extends ExplorerMetadataBase {

	public ExplorerMetadataSubFile(ExplorerBase parent, String fileName) {
		super(parent, fileName);
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	protected String getImageId() {
		return "metadata_file.png";
	}
}
