/*
 * Leaf node for a listed metadata file that never has children. Its icon shows whether the handler
 * reports a local file for its path.
 */
package com.raldefen.realfire.internal.view.explorer.model;

public class ExplorerMetadataFile extends ExplorerMetadataBase {

	public ExplorerMetadataFile(ExplorerBase parent, String fileName) {
		super(parent, fileName);
	}

	@Override
	protected String getImageId() {
		return getHandler().hasLocalFile(getFileName()) ? "metadata_file.png"
				: "metadata_file_nodetails.png";
	}

	@Override
	public boolean hasChildren() {
		return false;
	}
}
