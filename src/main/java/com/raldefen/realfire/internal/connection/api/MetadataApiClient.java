/*
 * Wraps a Salesforce Metadata API SOAP connection and runs each operation through the base class's
 * callWithRetry, with a label naming it. The constructor builds one MetadataConnection on the
 * session's metadata URL and session id, and every public method delegates to that shared
 * connection. Operations that change the org call connection.checkNotReadonly() first, outside the
 * retried lambda, so the check runs once per call and before any request. Retrieve, list,
 * describe, read and status calls skip that check. The beforeCall override rejects calls when the
 * session lacks metadata API access.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.CancelDeployResult;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.DescribeMetadataResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.ws.ConnectorConfig;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class MetadataApiClient extends ApiExecutorBase {

	/**
	 * Built by initConnection and shared by every operation in this class.
	 */
	private MetadataConnection metadataConnection;
	/**
	 * Starts false, and the trace branch in initConnection runs only when it is true.
	 */
	private boolean traceEnabled = false;

	public MetadataApiClient(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		initConnection();
	}

	@Override
	protected void initConnection() {
		try {
			ConnectorConfig config = ConnectorConfigFactory.createConnectorConfig();
			// When tracing is on, SOAP messages go to sfdc-wsc.log as pretty-printed XML. If that
			// file can't be opened, the stack trace is printed and the connection is still built.
			if (traceEnabled) {
				try {
					config.setTraceMessage(true);
					config.setTraceFile("sfdc-wsc.log");
					config.setPrettyPrintXml(true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			config.setServiceEndpoint(session.getMetadataUrl());
			config.setSessionId(session.getSessionId());
			metadataConnection = new MetadataConnection(config);
			// The session id is set both on the config and as the SOAP session header of the new
			// connection.
			metadataConnection.setSessionHeader(session.getSessionId());
		} catch (Exception e) {
			// Any setup failure reaches the constructor's caller as a SystemException that wraps
			// the cause.
			throw new SystemException("Exception while initing Metadata api", e);
		}
	}

	public AsyncResult retrieve(RetrieveRequest request) {
		return callWithRetry("Retrieve", () -> {
			return metadataConnection.retrieve(request);
		});
	}

	public AsyncResult deploy(byte[] zipBytes, DeployOptions deployOptions) {
		// Only a real deploy needs a writable connection, so a check-only validation is allowed on
		// a read-only one. The label passed below records which kind ran.
		if (!deployOptions.isCheckOnly()) {
			connection.checkNotReadonly();
		}
		return callWithRetry((deployOptions.isCheckOnly() ? "Deploy (Validate)" : "Deploy"), () -> {
			// MetadataUtils converts the options inside the lambda, so each attempt builds them
			// again.
			return metadataConnection.deploy(zipBytes, MetadataUtils.createMetadataDeployOptions(deployOptions));
		});
	}

	public CancelDeployResult cancelDeploy(String asyncId) {
		connection.checkNotReadonly();
		return callWithRetry("Cancel Deploy", () -> {
			return metadataConnection.cancelDeploy(asyncId);
		});
	}

	public String quickDeploy(String recentValidationId) {
		connection.checkNotReadonly();
		return callWithRetry("Quick Deploy", () -> {
			return metadataConnection.deployRecentValidation(recentValidationId);
		});
	}

	public FileProperties[] listMetadata(ListMetadataQuery[] queries, double version) {
		return callWithRetry("List Metadata", () -> {
			return metadataConnection.listMetadata(queries, version);
		});
	}
	
	public List<DeleteResult> deleteMetadata(String type, List<String> fullNames) {
		connection.checkNotReadonly();
		// Arrays.asList gives a fixed-size list backed by the returned array, so callers can't add
		// or remove entries. The names are copied into a new array inside the lambda on each
		// attempt.
		return Arrays
				.asList(callWithRetry("Delete Metadata", () -> metadataConnection.deleteMetadata(type, fullNames.toArray(new String[fullNames.size()]))));
	}
	
	public SaveResult[] updateMetadata(Metadata[] metadataArray) {
		connection.checkNotReadonly();
		return callWithRetry("Update Metadata", () -> metadataConnection.updateMetadata(metadataArray));
	}
	
	public DescribeMetadataResult describeMetadata(double version) {
		return callWithRetry("Describe Metadata", () -> metadataConnection.describeMetadata(version));
	}

	public DeployResult checkDeployStatus(String asyncProcessId, boolean includeDetails) {
		// Passes a null label, while every other call in this class passes a name.
		return callWithRetry(null, () -> {
			return metadataConnection.checkDeployStatus(asyncProcessId, includeDetails);
		});
	}

	public RetrieveResult checkRetrieveStatus(String asyncProcessId, boolean includeZip) {
		return  callWithRetry("Check Retrieve Status", () -> metadataConnection.checkRetrieveStatus(asyncProcessId, includeZip));
	}
	

	public SaveResult[] createMetadata(Metadata[] metadataArray) {
		connection.checkNotReadonly();
		return callWithRetry("Create Metadata", () -> metadataConnection.createMetadata(metadataArray));
	}
	
	public ReadResult readMetadata(String type, List<String> fullNames) {
		return callWithRetry("Read Metadata", () -> metadataConnection.readMetadata(type, fullNames.toArray(new String[fullNames.size()])));
	}

	public SaveResult renameMetadata(String type, String oldFullName, String newFullName) {
		connection.checkNotReadonly();
		return callWithRetry("Upsert Metadata", () -> metadataConnection.renameMetadata(type, oldFullName, newFullName));
	}

	@Override
	protected void beforeCall() {
		// Reads the access flag from the session held by connection, not from the session field
		// given to the constructor, and throws MetadataApiAuthException when it is false.
		if (!connection.getSession().isHasMetadataApiAccess()) {
			throw new MetadataApiAuthException();
		}
	}

}
