/*
 * Returns a random Boolean, true only when randomInt(0, 2) yields 1.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;

public class BooleanGenerator implements ValueGenerator {

	private RandomGenerator random = RandomGenerator.INSTANCE;

	@Override
	public Object get() {
		return random.randomInt(0, 2) == 1;
	}
}
