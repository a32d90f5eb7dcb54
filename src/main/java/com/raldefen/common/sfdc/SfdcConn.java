package com.raldefen.common.sfdc;

import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.io.File;
import java.util.List;

/**
 * A source of metadata components: a Salesforce org connection or a local folder in the Metadata
 * API file layout (source format of package.xml retrieves).
 */
public interface SfdcConn {

	String getName();

	/** Name with the kind of source, e.g. "MyOrg [sandbox]". */
	String getExtendedName();

	/** The components of the requested types (and folders); refreshed re-reads them from the source. */
	MetadataListResult getMetadataList(List<MetadataListReq> requests, boolean refreshed);

	/** The component of the type with that full name, or null. */
	MetadataResource getMetadataComponent(MetadataType metadataType, String fullName);

	/** The file at the path relative to the metadata root (e.g. "classes/A.cls"), or null. */
	File getMetadataFile(String fullFileName);

	/** The files (content) of the component. */
	MetadataComponentContent getMetadataContent(MetadataResource mdResource, boolean refreshed);

	/** Namespace prefix of the source org, or null. */
	String getOrgNamespace();
}
