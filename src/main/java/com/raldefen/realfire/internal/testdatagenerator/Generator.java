/*
 * Single-method interface, so any lambda or method reference taking no arguments and returning
 * nothing can serve as a Generator.
 */
package com.raldefen.realfire.internal.testdatagenerator;

/**
 * Moves a source of values on to its next set; DataGenerator calls it once per generated row (a
 * FakeDataSource is registered with its refresh).
 */
@FunctionalInterface
public interface Generator {

	public void next();
}
