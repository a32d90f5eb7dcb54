/*
 * Thread-safe counter: the first get returns 1, and reset makes the next get return 1 again.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import java.util.concurrent.atomic.AtomicLong;

public class CounterGenerator implements ValueGenerator {

	private AtomicLong counter = new AtomicLong();
	
	@Override
	public Object get() {
		return counter.incrementAndGet();
	}
	
	@Override
	public void reset() {
		counter.set(0);
	}
}
