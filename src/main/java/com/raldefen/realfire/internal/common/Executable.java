/*
 * Single-method callback for running an action with no arguments and no result.
 */
package com.raldefen.realfire.internal.common;

public interface Executable {	
	public abstract void execute();
}
