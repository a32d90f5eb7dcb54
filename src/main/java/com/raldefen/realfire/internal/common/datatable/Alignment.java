/*
 * Each constant carries one fixed string, and getConfigLabel and getLabel both return it, so all
 * three getters always agree.
 */
package com.raldefen.realfire.internal.common.datatable;

/**
 * Horizontal alignment of a grid cell, carried as a config label that ThemeConfiguration registers
 * an alignment style for.
 */
public enum Alignment {
	left("REALFIRE_HALIGN_LEFT"), center("REALFIRE_HALIGN_CENTER"), right("REALFIRE_HALIGN_RIGHT");

	private final String styleLabel;

	Alignment(String styleLabel) {
		this.styleLabel = styleLabel;
	}

	public String getStyleLabel() {
		return styleLabel;
	}

	public String getConfigLabel() {
		return getStyleLabel();
	}

	public String getLabel() {
		return getStyleLabel();
	}
}
