/*
 * Two-valued direction of a step source, with tests that spare callers from comparing the
 * constants themselves.
 */
package com.raldefen.dataloader.common.model;

/**
 * Whether a step source is read from (input) or written to (output).
 */
public enum StepSourceMode {
	input, output;

	public boolean isInput() {
		return this == input;
	}

	public boolean isOutput() {
		return this == output;
	}
}
