/*
 * Returns a new random UUID string on every call.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import java.util.UUID;

public class UuidGenerator implements ValueGenerator {

	@Override
	public Object get() {
		return UUID.randomUUID().toString();
	}
}
