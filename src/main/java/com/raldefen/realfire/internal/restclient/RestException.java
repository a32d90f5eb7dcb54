/*
 * Business exception for REST failures that carries a status code, reason and error code. The
 * setters chain, so the fields can be filled when the exception is thrown.
 */
package com.raldefen.realfire.internal.restclient;

import com.raldefen.common.core.exception.BusinessException;

public class RestException extends BusinessException {
	
	private String errorCode;
	/**
	 * Stays 0 unless setStatusCode is called, so both checks below return false by default.
	 */
	private int statusCode;
	private String reason;

	public RestException(String message) {
		super(message);
	}
	
	public RestException setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		return this;
	}
	
	public String getReason() {
		return reason;
	}
	
	public RestException setReason(String reason) {
		this.reason = reason;
		return this;
	}

	public RestException setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	/**
	 * True only for status 304.
	 */
	public boolean isNotModified() {
		if (statusCode == 304) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only for status 403.
	 */
	public boolean isForbidden() {
		if (statusCode == 403) {
			return true;
		}
		return false;
	}
}
