/*
 * Stateless wrapper over ThreadLocalRandom, so the one shared instance can be used from any thread
 * without locking.
 */
package com.raldefen.common.core.generator;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers for test data and unique names.
 */
public class RandomGenerator {

	public static final RandomGenerator INSTANCE = new RandomGenerator();

	private RandomGenerator() {
	}

	/**
	 * A random int from min (inclusive) to max (exclusive); min when the range is empty.
	 */
	public int randomInt(int min, int max) {
		// For example, randomInt(3, 7) returns 3 to 6, while randomInt(5, 5) or randomInt(7, 3)
		// returns min without calling the random source.
		return max <= min ? min : ThreadLocalRandom.current().nextInt(min, max);
	}

	/**
	 * A random double from min (inclusive) to max (exclusive); min when the range is empty.
	 */
	public double randomDouble(double min, double max) {
		return max <= min ? min : ThreadLocalRandom.current().nextDouble(min, max);
	}

	/**
	 * A random non-negative long.
	 */
	public long randomLong() {
		// The bound is exclusive, so results run from 0 to Long.MAX_VALUE - 1.
		return ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
	}
}
