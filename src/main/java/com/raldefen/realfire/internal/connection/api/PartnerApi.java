/*
 * Wraps a Salesforce Partner SOAP connection for SOQL queries and their next batches, record
 * inserts, updates and deletes, and password resets. A constructor fixes the endpoint, which
 * defaults to the session's partner URL, then builds the PartnerConnection that every method
 * shares. Each operation runs through the base class's callWithRetry with a label. Operations that
 * write call connection.checkNotReadonly() first, outside the retried lambda.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectorConfig;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class PartnerApi extends ApiExecutorBase {

	private PartnerConnection partnerConnection;
	/**
	 * initConnection reads this field, so it must be set before that call runs; the second
	 * constructor assigns it first for that reason.
	 */
	private String endpoint;
	private boolean traceEnabled = false;

	public PartnerApi(SalesforceConnection connection, SfdcSession session) {
		// Defaults to the session's partner URL. The three-argument constructor lets a caller use
		// the same session against another endpoint.
		this(connection, session, session.getPartnerUrl());
	}

	public PartnerApi(SalesforceConnection connection, SfdcSession session, String endpoint) {
		super(connection, session);
		this.endpoint = endpoint;
		initConnection();
	}

	@Override
	protected void initConnection() {
		try {
			ConnectorConfig config = ConnectorConfigFactory.createConnectorConfig();
			if (traceEnabled) {
				try {
					config.setTraceMessage(true);
					config.setTraceFile("sfdc-wsc.log");
					config.setPrettyPrintXml(true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			config.setServiceEndpoint(endpoint);
			config.setSessionId(session.getSessionId());
			partnerConnection = new PartnerConnection(config);
			// Sets the call options with ProductInfo.agentName as the client and an empty second
			// value.
			partnerConnection.setCallOptions(ProductInfo.agentName, "");
			partnerConnection.setSessionHeader(session.getSessionId());
		} catch (Exception e) {
			throw new SystemException("Exception while initializing api", e);
		}
	}

	public QueryResult query(String soql) {
		return callWithRetry("Execute Soql", () -> {
			return partnerConnection.query(soql);
		});
	}

	/**
	 * The locator comes from an earlier QueryResult that was not done.
	 */
	public QueryResult queryMore(String queryLocator) {
		return callWithRetry("Execute Soql (Next Batch)", () -> {
			return partnerConnection.queryMore(queryLocator);
		});
	}

	public List<SaveResult> create(List<SObject> sobjects) {
		connection.checkNotReadonly();
		// The result array comes back as a fixed-size list view. The records are copied to an
		// array inside the lambda on each attempt.
		return Arrays
				.asList(callWithRetry("Insert Records", () -> partnerConnection.create(sobjects.toArray(new SObject[sobjects.size()]))));
	}

	public List<SaveResult> update(List<SObject> sobjects) {
		connection.checkNotReadonly();
		// Builds the same array as create does, here through a stream.
		return Arrays
				.asList(callWithRetry("Update Records", () -> partnerConnection.update(sobjects.stream().toArray(SObject[]::new))));
	}

	public List<DeleteResult> delete(List<String> sobjectIds) {
		connection.checkNotReadonly();
		return Arrays.asList(callWithRetry("Delete Records", () -> partnerConnection.delete(sobjectIds.toArray(new String[sobjectIds.size()]))));
	}
	
	public ResetPasswordResult resetPassword(String userId, boolean sendEmail) {
		connection.checkNotReadonly();
		// The email header is set on the shared connection before each try, as a retry after a
		// reconnect uses a new connection, and is not cleared here. Later calls on this instance
		// keep the same email settings.
		return callWithRetry("Reset Password", () -> {
			partnerConnection.setEmailHeader(false, false, sendEmail);
			return partnerConnection.resetPassword(userId);
		});
	}
}
