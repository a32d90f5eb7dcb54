/*
 * Object whose toString shows "Loading..." wherever it is displayed as a label.
 */
package com.raldefen.realfire.internal.connection;

public class LoadingPlaceholder {

	@Override
	public String toString() {
		return "Loading...";
	}
}
