/*
 * Immutable pair of a script text and the model parsed from it, so both travel together.
 */
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.Model;

/**
 * The outcome of parsing a script: its text and the model of its statements.
 */
public class ParsedState {

	private final String text;
	private final Model model;

	public ParsedState(String text, Model model) {
		this.text = text;
		this.model = model;
	}

	public String getText() {
		return text;
	}

	public Model getModel() {
		return model;
	}
}
