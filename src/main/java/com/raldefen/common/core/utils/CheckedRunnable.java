/*
 * Lets a lambda throw checked exceptions; Dtils.runQuietly calls it and logs whatever it throws.
 */
package com.raldefen.common.core.utils;

/**
 * A Runnable whose body may throw a checked exception.
 */
@FunctionalInterface
public interface CheckedRunnable {

	void run() throws Exception;
}
