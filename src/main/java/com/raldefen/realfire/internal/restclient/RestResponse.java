/*
 * Mutable holder for one HTTP exchange's result: URL, method, status, headers and raw body bytes.
 * The setters chain.
 */
package com.raldefen.realfire.internal.restclient;

import org.apache.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

public class RestResponse {

	private String url;
	private String method;

	private int statusCode;
	/**
	 * Starts empty rather than null, so getContentType works before any headers are set.
	 */
	private Map<String, String> headers = new HashMap<>();
	private byte[] body;

	public String getUrl() {
		return url;
	}

	public RestResponse setUrl(String url) {
		this.url = url;
		return this;
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Replaces the map itself rather than copying entries into it.
	 */
	public RestResponse setHeaders(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}

	public byte[] getBody() {
		return body;
	}

	public RestResponse setBody(byte[] body) {
		this.body = body;
		return this;
	}
	
	/**
	 * A plain map lookup on the exact key "Content-Type". A header stored as "content-type" would
	 * not match in a HashMap, and the method then returns null.
	 */
	public String getContentType() {
		return headers.get(HttpHeaders.CONTENT_TYPE);
	}


	public String getMethod() {
		return method;
	}

	public RestResponse setMethod(String method) {
		this.method = method;
		return this;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public RestResponse setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		return this;
	}
	
	
}
