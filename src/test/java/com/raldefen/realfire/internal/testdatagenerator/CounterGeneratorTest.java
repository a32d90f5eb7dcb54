/*
 * Checks that CounterGenerator returns 1, then 2, as longs, and returns 1 again after reset.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CounterGeneratorTest {

	@Test
	void countsFromOneAndRestartsAfterReset() {
		ValueGenerator generator = new CounterGenerator();
		assertEquals(1L, generator.get());
		assertEquals(2L, generator.get());
		generator.reset();
		assertEquals(1L, generator.get());
	}
}
