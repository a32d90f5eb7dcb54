/*
 * Produces a long sequence that begins at start and steps by increment. Each value is returned
 * repeat times, and the sequence wraps back to start once it passes restartAt. configure reads
 * these settings from string props, with defaults 0, 1, 0 and Long.MAX_VALUE.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProps;

public class SequenceGenerator implements ValueGenerator {
	
	private long start;
	private long increment;
	private long repeat;
	private long restartAt;
	private long repeatCount;
	
	private boolean started;
	private long current;
	
	@Override
	public Object get() {

		if(!started) {
			started = true;
			current = start;
			return current;
		}
		
		// With start 1, increment 2, repeat 2 and restartAt 5 the sequence is 1, 1, 3, 3, 5, 5, 1.
		// A repeat of 0 or 1 advances on every call.
		if(started) {			
			// each value is returned "repeat" times before advancing
			if(repeat> 0 && repeatCount < (repeat - 1)) {				
				repeatCount++;
				return current;
			}
			else {
				repeatCount = 0;
			}
		}
		
		current = current + increment;
		if(current > restartAt) {
			current = start;
		}
		
		return current;
	}

	@Override
	public void reset() {
		// current is left unchanged, but clearing started makes the next get begin again at start.
		repeatCount = 0;
		started = false;
	}

	public SequenceGenerator setStart(long start) {
		this.start = start;
		return this;
	}

	public SequenceGenerator setIncrement(long increment) {
		this.increment = increment;
		return this;
	}

	public SequenceGenerator setRepeat(long repeat) {
		this.repeat = repeat;
		return this;
	}

	public SequenceGenerator setRestartAt(long restartAt) {
		this.restartAt = restartAt;
		return this;
	}

	public SequenceGenerator configure(TestDataProps attribute) {

		this.setStart(TypeUtils.toLong(attribute.getString("startAt"), 0L)).setIncrement(TypeUtils.toLong(attribute.getString("incrementBy"), 1L))
				.setRepeat(TypeUtils.toLong(attribute.getString("repeat"), 0L)).setRestartAt(TypeUtils.toLong(attribute.getString("restartAt"), Long.MAX_VALUE));
		return this;
	}
}
