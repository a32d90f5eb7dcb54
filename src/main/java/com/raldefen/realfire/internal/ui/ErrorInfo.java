/*
 * Read-only pair of accessors; ErrorDetails implements it with fixed values.
 */
package com.raldefen.realfire.internal.ui;

/**
 * Title and message an error is shown with.
 */
public interface ErrorInfo {

	String getTitle();

	String getMessage();
}
