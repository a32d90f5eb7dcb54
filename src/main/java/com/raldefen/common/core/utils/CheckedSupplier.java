/*
 * Lets a value-returning lambda throw checked exceptions; Dtils.tryOf maps a throw to an empty
 * Optional.
 */
package com.raldefen.common.core.utils;

/**
 * A Supplier whose body may throw a checked exception.
 */
@FunctionalInterface
public interface CheckedSupplier<T> {

	T get() throws Exception;
}
