/*
 * Calling refresh draws a new record, and forField then exposes one field of it.
 */
package com.raldefen.realfire.internal.testdatagenerator;

public interface FakeDataSource {
	public void refresh();
	public ValueGenerator forField(String fieldName);
}
