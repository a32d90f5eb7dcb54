/*
 * Fixed catalogue of REST resource paths that serve as ready-made requests, each wrapped in a
 * RestRequest paired with the GET method.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.internal.restexp.model.RestRequest;

import java.util.List;

/**
 * Used only as a holder for a constant; interface fields are implicitly public, static and final.
 */
public interface RestEndpoints {

	/**
	 * Every entry uses GET, and all but the first sit under "/services/data/v${version}". The
	 * placeholder is left unresolved here; RestPanel's expandUrl fills it in from the connected
	 * session's version, supplied under the key "version". The paths are relative, and copyAsCurl
	 * prefixes them with the server URL. Entries are shared RestRequest objects with setters, so a
	 * change made through one reader is visible to every other user of this list.
	 */
	public static final List<RestRequest> endpoints = Dtils.listOf(
			new RestRequest(HttpMethod.GET, "/services/apexrest"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/tooling"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/eclair"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/prechatForms"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/chatter"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/tabs"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/appMenu"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/quickActions"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/queryAll"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/commerce"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/wave"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/analytics"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/search"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/composite"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/parameterizedSearch"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/fingerprint"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/theme"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/nouns"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/event"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/serviceTemplates"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/recent"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/connect"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/licensing"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/limits"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/process"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/async-queries"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/query"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/emailConnect"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/compactLayouts"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/knowledgeManagement"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/sobjects"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/actions"),
			new RestRequest(HttpMethod.GET, "/services/data/v${version}/support"));
}
