/*
 * Measures elapsed time with System.nanoTime, which is monotonic and unaffected by system clock
 * changes. reset restarts the measurement.
 */
package com.raldefen.common.core.utils;

/**
 * Measures elapsed time from creation (or the last reset). toString gives the elapsed time for
 * log messages, like "1234 ms".
 */
public class StopWatch {

	private long start = System.nanoTime();

	public StopWatch reset() {
		start = System.nanoTime();
		return this;
	}

	/**
	 * Milliseconds since creation or the last reset.
	 */
	public long getTime() {
		// Integer division truncates, so 1,999,999 ns reads as 1 ms.
		return (System.nanoTime() - start) / 1_000_000;
	}

	@Override
	public String toString() {
		return getTime() + " ms";
	}
}
