/*
 * Returns the same object, possibly null, on every get call.
 */
package com.raldefen.realfire.internal.testdatagenerator;

public class ConstantGenerator implements ValueGenerator {

	private Object value;

	public ConstantGenerator(Object value) {
		this.value = value;
	}

	@Override
	public Object get() {
		return value;
	}
}
