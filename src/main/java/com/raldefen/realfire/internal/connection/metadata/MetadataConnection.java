/*
 * Contract for the Metadata API calls the metadata cache makes through a connection. It lists
 * components for a batch of list requests, retrieves chosen members into a local directory, and
 * reads full Metadata objects of one type by full name.
 */
package com.raldefen.realfire.internal.connection.metadata;

import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.sforce.soap.metadata.Metadata;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Metadata API operations of a connection that the local metadata cache relies on: listing,
 * retrieving and reading components.
 */
public interface MetadataConnection {

	List<MetadataResource> listMetadataByRequests(List<MetadataListReq> reqs);

	/**
	 * Files go under extractTo. The callback is handed a RetrieveResult, and the monitor reports
	 * progress on what may be a long call.
	 */
	RetrieveResult retrieveMembers(Map<String, List<String>> nameSpaceMembers, File extractTo,
			Consumer<RetrieveResult> callback, IProgressMonitor monitor);

	<T> List<Metadata> readMetadata(MetadataType type, List<String> resourceFullNames, IProgressMonitor monitor);
}
