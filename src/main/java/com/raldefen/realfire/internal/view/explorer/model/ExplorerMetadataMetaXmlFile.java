/*
 * Adds nothing to ExplorerMetadataFile. The separate class lets code tell meta XML nodes apart
 * from main files by type.
 */
package com.raldefen.realfire.internal.view.explorer.model;

/**
 * The "-meta.xml" companion of a metadata file (e.g. classes/Foo.cls-meta.xml), shown right after
 * its main file when the explorer filters show meta XMLs.
 */
public class ExplorerMetadataMetaXmlFile extends ExplorerMetadataFile {

	public ExplorerMetadataMetaXmlFile(ExplorerBase parent, String fileName) {
		super(parent, fileName);
	}
}
