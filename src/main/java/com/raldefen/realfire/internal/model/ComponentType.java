/*
 * Each constant carries the display text that getLabel returns; for example, CUSTOM_LABELS gives
 * "Custom Labels".
 */
package com.raldefen.realfire.internal.model;

/**
 * Kind of component group shown under a connection.
 */
public enum ComponentType {
	OBJECTS("Objects"),
	CUSTOM_LABELS("Custom Labels"),
	STATIC_RESOURCES("Static Resources");

	private final String label;

	private ComponentType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
