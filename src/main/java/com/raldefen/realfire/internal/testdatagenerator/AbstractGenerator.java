/*
 * Base for mode-driven generators: mode matches case-insensitively, and a null or unknown mode
 * selects neither fixed nor list behaviour.
 */
package com.raldefen.realfire.internal.testdatagenerator;

public abstract class AbstractGenerator implements ValueGenerator {

	protected String mode;
	protected String listValues;

	protected boolean isFixed() {
		return "fixed".equalsIgnoreCase(mode);
	}
	
	protected boolean isListValues() {
		return "listValues".equalsIgnoreCase(mode);
	}
}
