/*
 * Describes one REST call as a script of type rest: name, HTTP method, URL, body and headers.
 * Setters return this so calls can be chained, as in new RestRequest().setName(n).setUrl(u). It is
 * JSON-serializable and labels itself for lists through getUILabel.
 */
package com.raldefen.realfire.internal.restexp.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;

import java.util.Map;

public class RestRequest implements JsonSerializable, UILabelProvider {
	/**
	 * Fixed at rest; no setter in this class changes it.
	 */
	private ScriptType scriptType=ScriptType.rest;
	private String name;
	private HttpMethod method = HttpMethod.GET;
	/**
	 * The default URL keeps a literal ${version} token in the path.
	 */
	private String url = "/services/data/v${version}";;
	private String body;
	/**
	 * The default headers send and accept JSON. setHeaders replaces the whole map.
	 */
	private Map<String, Object> headers = Dtils.mapOf("Content-Type", "application/json; charset=UTF-8","Accept","application/json");
	
	public RestRequest() {
	}
	
	/**
	 * Keeps the default headers, with body and name left null.
	 */
	public RestRequest(HttpMethod method, String url) {
		super();
		this.method = method;
		this.url = url;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public RestRequest setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public RestRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getBody() {
		return body;
	}

	public RestRequest setBody(String body) {
		this.body = body;
		return this;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public RestRequest setHeaders(Map<String, Object> headers) {
		this.headers = headers;
		return this;
	}

	public String getName() {
		return name;
	}

	public RestRequest setName(String name) {
		this.name = name;
		return this;
	}
	
	@Override
	public String getUILabel() {
		// Name and method are each dropped when blank or null. For example, name 'Limits', GET and
		// '/limits' give 'Limits: GET /limits', and with no name the result is 'GET /limits'; trim
		// removes any leftover spaces.
		return ((Dtils.isBlank(name) ? "" : name + ": ") + (method==null?"":method.name()+" ")
					+ url).trim() ;
	}

	public ScriptType getScriptType() {
		return scriptType;
	}
	
}
