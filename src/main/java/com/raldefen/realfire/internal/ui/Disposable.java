/*
 * Single-method contract for objects that release what they hold when dispose is called.
 */
package com.raldefen.realfire.internal.ui;

public interface Disposable {
	void dispose();
}
