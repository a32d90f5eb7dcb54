/*
 * Runs SOQL against the Salesforce Tooling REST API through one RestClient. The client is built on
 * the session's tooling REST URL with bearer and client headers. query fetches the first page and
 * queryNextBatch fetches a later one. queryAll chains them until a response reports done.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.restclient.RestClient;

import java.util.Map;

public class ToolingRestApiClient extends ApiExecutorBase {

	private RestClient restClient;

	public ToolingRestApiClient(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		initConnection();
	}

	@Override
	protected void initConnection() {
		Map<String, String> headers = Dtils.mapOf("Authorization", "Bearer " + session.getSessionId(),
				"Sforce-Call-Options", "client=" + ProductInfo.agentName);
		restClient = new RestClient(session.getToolingRestUrl(), headers);
	}
	
	/**
	 * Here "all" means every page of the results. The request still goes to /query.
	 */
	public SoqlResponse queryAll(String soql, Map<String, Object> queryOptions) {
		SoqlResponse response = query(soql, queryOptions);
		SoqlResponse r = response;
		// Each later page's records are added to the first response's list, and that response is
		// returned. Its done flag and nextRecordsUrl stay as they were on the first page. For
		// example, pages of 2000, 2000 and 500 records leave 4500 in the first response after two
		// extra requests. This relies on getRecords() returning a list that accepts addAll.
		while (!r.isDone()) {
			r = queryNextBatch(r.getNextRecordsUrl(), queryOptions);
			response.getRecords().addAll(r.getRecords());
		}
		return response;
	}

	public SoqlResponse query(String soql, Map<String, Object> queryOptions) {
		return callWithRetry("Execute Soql", () -> {
			SoqlResponse response = restClient.getObjectWithHeaders("/query?q=" + Dtils.urlEncode(soql), queryOptions,
					SoqlResponse.class);
			return response.convertToCaseInSensitiveFields();
		});
	}

	public SoqlResponse queryNextBatch(String nextRecordsUrl, Map<String, Object> queryOptions) {
		// Unlike query, this runs the request directly and not through callWithRetry. It prefixes
		// nextRecordsUrl with the server URL from connection.getSession().
		String url = connection.getSession().getServerUrl() + nextRecordsUrl;
		SoqlResponse response = restClient.getObjectWithHeaders(url, queryOptions, SoqlResponse.class);
		return response.convertToCaseInSensitiveFields();
	}

}
