/*
 * Binds a RestClient to a session so every request carries a Bearer Authorization header from the
 * session's current id and a Sforce-Call-Options header naming the agent. The header map is
 * captured when the client is built, so refreshHeaders must be called after the session id
 * changes; other calls just delegate to RestClient.
 */
package com.raldefen.realfire.internal.restclient;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;

import java.util.Map;

import org.apache.http.HttpResponse;

public class SessionRestClient {

    private SalesforceConnection session;

    private RestClient restClient;

    public SessionRestClient(SalesforceConnection session, String baseUrl, boolean fetchRedirects){
        this.session = session;
        this.restClient = new RestClient(baseUrl, defaultHeaders(), fetchRedirects);
    }

    /**
     * The session id is read at call time, so the headers keep that value until this runs again.
     */
    private Map<String, String> defaultHeaders(){
        return Dtils.mapOf("Authorization", "Bearer " + session.getSession().getSessionId(),
                "Sforce-Call-Options", "client="+ProductInfo.agentName);
    }
    public HttpResponse get(final String sf, final Map<String, Object> requestHeaders) {
        return restClient.executeGet(sf, requestHeaders);
    }

    public byte[] readBytes(HttpResponse response) {
        return restClient.readBytes(response);
    }

    /**
     * Goes through executeRaw, so non-200 statuses are returned in the RestResponse rather than
     * thrown.
     */
    public RestResponse execute(HttpMethod method, Map<String, Object> headers, final String url, final String body) {
        return restClient.executeRaw(method, headers, url, body);
    }

    public void refreshHeaders(){
        // The new map does not get the JSON Content-type default that the constructor added.
        restClient.withHeaders(defaultHeaders());
    }
}
