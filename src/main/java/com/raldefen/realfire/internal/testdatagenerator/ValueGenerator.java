/*
 * Has a single abstract method, so lambdas can implement it, and reset defaults to doing nothing.
 */
package com.raldefen.realfire.internal.testdatagenerator;

public interface ValueGenerator {
	public Object get();
	public default void reset() {}
}
