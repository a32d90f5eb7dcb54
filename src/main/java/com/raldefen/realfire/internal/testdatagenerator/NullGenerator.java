/*
 * Every get returns null, and reset keeps the interface's no-op default.
 */
package com.raldefen.realfire.internal.testdatagenerator;

public class NullGenerator implements ValueGenerator {
	@Override
	public Object get() {
		return null;
	}
}
