/*
 * Wraps a Salesforce Tooling SOAP connection for global and per-object describes and for
 * inserting, updating and deleting tooling records. The constructor builds one ToolingConnection
 * from the session's tooling SOAP URL and session id. Every method delegates to that connection
 * inside the base class's callWithRetry. The create, update and delete methods check
 * connection.checkNotReadonly() before the call. save sends a whole list to create or update,
 * judged by its first record alone.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.sforce.soap.tooling.DeleteResult;
import com.sforce.soap.tooling.DescribeGlobalResult;
import com.sforce.soap.tooling.DescribeSObjectResult;
import com.sforce.soap.tooling.SaveResult;
import com.sforce.soap.tooling.ToolingConnection;
import com.sforce.soap.tooling.sobject.SObject;
import com.sforce.ws.ConnectorConfig;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class ToolingApi extends ApiExecutorBase {

	private ToolingConnection toolingConnection;
	private boolean traceEnabled = false;

	public ToolingApi(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		initConnection();
	}

	@Override
	protected void initConnection() {
		try {
			ConnectorConfig config = ConnectorConfigFactory.createConnectorConfig();
			// Uses the same trace setup as the other SOAP clients, writing to sfdc-wsc.log.
			if (traceEnabled) {
				try {
					config.setTraceMessage(true);
					config.setTraceFile("sfdc-wsc.log");
					config.setPrettyPrintXml(true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			config.setServiceEndpoint(session.getToolingSoapUrl());
			config.setSessionId(session.getSessionId());
			toolingConnection = new ToolingConnection(config);
			// Tooling call options take only the agent name, unlike the two-argument partner form.
			toolingConnection.setCallOptions(ProductInfo.agentName);
			toolingConnection.setSessionHeader(session.getSessionId());
		} catch (Exception e) {
			throw new SystemException("Exception while initing tooling api", e);
		}
	}

	public DescribeGlobalResult describeGlobal() {
		return callWithRetry("Describe Global", () -> toolingConnection.describeGlobal());
	}

	public DescribeSObjectResult describeSObject(String sobjectName) {
		return callWithRetry("Describe Sobject", () -> toolingConnection.describeSObject(sobjectName));
	}

	public List<SaveResult> create(List<SObject> sobjects) {
		connection.checkNotReadonly();
		// Returns the result array as a fixed-size list. The records are turned into an array
		// inside the lambda on each attempt.
		return Arrays.asList(
				callWithRetry("Insert Records",
						() -> toolingConnection.create(sobjects.stream().toArray(SObject[]::new))));
	}

	public List<SaveResult> update(List<SObject> sobjects) {
		connection.checkNotReadonly();
		return Arrays.asList(
				callWithRetry("Update Records",
						() -> toolingConnection.update(sobjects.stream().toArray(SObject[]::new))));
	}

	public List<DeleteResult> delete(List<String> sobjectIds) {
		connection.checkNotReadonly();
		return Arrays.asList(
				callWithRetry("Delete Records",
						() -> toolingConnection.delete(sobjectIds.toArray(new String[sobjectIds.size()]))));
	}

	/**
	 * Inserts the records when the first one has no id, otherwise updates them.
	 */
	public List<SaveResult> save(List<SObject> sobjects) {
		// Only the first record's id is tested, so a list that mixes new and existing records goes
		// wholly to one path. An empty list fails at get(0) before any request. create and update
		// run the read-only check themselves, so save needs none of its own.
		if (Dtils.isBlank(sobjects.get(0).getId())) {
			return create(sobjects);
		} else {
			return update(sobjects);
		}
	}
}
