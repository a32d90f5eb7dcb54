/*
 * Immutable pair of title and message. toString joins them with a colon, e.g. "Save failed" and
 * "timeout" give "Save failed: timeout".
 */
package com.raldefen.realfire.internal.ui;

/**
 * Title and message worked out for an exception by UiUtils.buildErrorInfo.
 */
public class ErrorDetails implements ErrorInfo {

	private final String title;
	private final String message;

	public ErrorDetails(String title, String message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return title + ": " + message;
	}
}
