/*
 * Holds a label, an action and a default flag that RfeMessageDialog uses to build and dispatch one
 * custom button.
 */
package com.raldefen.realfire.internal.common.widgets;

import java.util.function.Function;

public class DialogButton {
	private String label;
	/**
	 * Receives the button itself; returning true makes RfeMessageDialog close.
	 */
	private Function<DialogButton, Boolean> action;
	private boolean defaultButton;
	
	public DialogButton(String label, Function<DialogButton, Boolean> action) {
		this(label, action, false);
	}
	
	public DialogButton(String label, Function<DialogButton, Boolean> action, boolean defaultButton) {
		this.label = label;
		this.action = action;
		this.defaultButton = defaultButton;
	}

	public String getLabel() {
		return label;
	}

	public Function<DialogButton, Boolean> getAction() {
		return action;
	}

	public boolean isDefault() {
		return defaultButton;
	}
}
