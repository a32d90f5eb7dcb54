/*
 * MethodCombo lists these in declaration order, so reordering changes the drop-down.
 */
package com.raldefen.realfire.internal.restclient.model;

/**
 * HTTP method of a REST request. UNKNOWN stands for a method the client does not support.
 */
public enum HttpMethod {
	GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS, UNKNOWN;
}
