/*
 * Calls the Salesforce REST API for SOQL queries and their next batches, SOSL search, query plans,
 * single records, sObject and list view describes, record counts and org limits. initConnection
 * builds one RestClient on the session's REST URL. Its headers carry a bearer token made from the
 * session id and a Sforce-Call-Options client entry. Every method sends its request through that
 * client inside the base class's callWithRetry. SOQL responses go through
 * convertToCaseInSensitiveFields before they are returned. Next-batch methods prefix the
 * nextRecordsUrl of an earlier response with the session's server URL.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.GetListViewsResponse;
import com.raldefen.realfire.internal.connection.model.ListViewDescribeResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SingleRecordResponse;
import com.raldefen.realfire.internal.connection.model.SobjectRecordCounts;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.connection.model.SoslResponse;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;

import java.util.Map;

public class PartnerApiClient extends ApiExecutorBase {
	
	private RestClient restClient;

	public PartnerApiClient(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		initConnection();
	}

	@Override
	protected void initConnection() {
		// The headers are built from the session id read at this point, each time initConnection
		// runs.
		Map<String, String> headers = Dtils.mapOf(
				"Authorization", "Bearer " + session.getSessionId(),
				"Sforce-Call-Options", "client=" + ProductInfo.agentName
				); 
		restClient = new RestClient(session.getRestUrl(), headers);
	}
	
	public SoqlResponse querySoql(String soql, boolean includeDeleted, Map<String, Object> queryOptions) {

		return callWithRetry("Execute Soql", () -> {
			// includeDeleted picks the path. For example, true gives "/queryAll?q=" followed by
			// the encoded SOQL, and false gives "/query?q=" followed by the same text. The URL is
			// rebuilt inside the lambda on each attempt.
			String url = (includeDeleted ? "/queryAll" : "/query") + ("?q=" + Dtils.urlEncode(soql));
			SoqlResponse response = restClient.getObjectWithHeaders(url, queryOptions, SoqlResponse.class);
			return response.convertToCaseInSensitiveFields();
		});
	}
	
	public SoqlResponse queryNextBatch(String nextRecordsUrl, Map<String, Object> queryOptions) {
		return callWithRetry("Execute Soql (Next Batch)", () -> {
			// Appends nextRecordsUrl to the server URL instead of the REST base. The server URL is
			// read from connection.getSession(), not from the session field.
			String url = connection.getSession().getServerUrl() + nextRecordsUrl;
			SoqlResponse response = restClient.getObjectWithHeaders(url, queryOptions, SoqlResponse.class);
			return response.convertToCaseInSensitiveFields();
		});
	}

	public SoslResponse search(String sosl) {
		return callWithRetry("Execute Sosl", () -> {
			// Passes null where the query methods pass queryOptions.
			return restClient.getObjectWithHeaders("/search/?q=" + Dtils.urlEncode(sosl), null, SoslResponse.class);
		});
	}
	
	public SoqlExplain explain(String soql) {
		// Sends the SOQL as the explain parameter of /query through getObject, which takes no
		// options.
		return callWithRetry("Explain Soql", () -> restClient.getObject("/query?explain=" + Dtils.urlEncode(soql), SoqlExplain.class));
	}

	public SingleRecordResponse getRecord(String objectName, String recordId) {
		return callWithRetry("Get Record", () -> {
			// objectName and recordId go into the path as given, without the URL encoding used for
			// query text.
			return restClient.getObject("/sobjects/" + objectName + "/" + recordId, SingleRecordResponse.class);
		});
	}

	public SobjectDetails describeSobject(String objectName, Map<String, Object> queryOptions) {
		return callWithRetry("Describe Sobject", () -> {
			return restClient.getObjectWithHeaders("/sobjects/" + objectName + "/describe", queryOptions, SobjectDetails.class);
		});
	}
	
	public SobjectsList listSobjects(Map<String, Object> queryOptions) {
		return callWithRetry("List Sobjects", () -> {
			return restClient.getObjectWithHeaders("/sobjects", queryOptions, SobjectsList.class);
		});
	}
	
	public SobjectRecordCounts getRecordCounts() {
		return callWithRetry("Get Record Counts", () -> {
			return restClient.getObjectWithHeaders("/limits/recordCount", null, SobjectRecordCounts.class);
		});
	}

	/**
	 * Returns the limits as raw response text, not as a parsed type.
	 */
	public String getOrgLimits() {
		return callWithRetry("Get Org Limits", () -> {
			return restClient.getText("/limits");
		});
	}
	
	public ListViewDescribeResponse describeListView(String sobject, String listviewId) {
		return callWithRetry("Describe Listview", () -> {
			return restClient.getObjectWithHeaders("/sobjects/" + sobject + "/listviews/" + listviewId + "/describe", null, ListViewDescribeResponse.class);
		});
	}
	
	public GetListViewsResponse listListViews(String sobject) {
		return callWithRetry("List Listviews", () -> {
			return restClient.getObject("/sobjects/" + sobject + "/listviews", GetListViewsResponse.class);
		});
	}
	
	public GetListViewsResponse listListViewsNextBatch(String nextRecordsUrl) {
		return callWithRetry("List Listviews (Next Batch)", () -> {
			// Builds the next-batch URL the same way as queryNextBatch, from the session's server
			// URL.
			return restClient.getObjectWithHeaders(connection.getSession().getServerUrl() + nextRecordsUrl, null, GetListViewsResponse.class);
		});
	}
}
