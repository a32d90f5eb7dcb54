/*
 * Starts out successful with no error. A failure is recorded either by setting the flag and the
 * message separately, or in one step through setError.
 */
package com.raldefen.realfire.internal.common;

/**
 * Success flag and error message of a response.
 */
public class BaseResponse {

	private boolean success = true;
	private String errorMessage = null;
	private Throwable error = null;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Throwable getError() {
		return error;
	}

	/**
	 * Marks the response failed with the error and its message.
	 */
	public void setError(Throwable error) {
		this.error = error;
		// A null error is stored but leaves success and the message as they were, so
		// setError(null) does not turn a failed response back into a successful one.
		if (error != null) {
			this.success = false;
			// Overwrites any message set earlier; an exception without a message leaves
			// errorMessage null even though success is now false.
			this.errorMessage = error.getMessage();
		}
	}
}
