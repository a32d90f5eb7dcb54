/*
 * Named bar colours, each mapped to a hex colour string for rendering.
 */
package com.raldefen.realfire.internal.common.widgets;

public enum BarColor {

	red("#C1615A"), green("#63BE63"), orange("#c9ba9b"), purple("#6B44C0");

	private String hex;

	private BarColor(String hex) {
		this.hex = hex;
	}

	public String getHex() {
		return hex;
	}
}
