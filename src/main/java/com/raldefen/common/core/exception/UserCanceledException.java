/*
 * Unchecked and without a cause; the no-argument form sets a fixed English message.
 */
package com.raldefen.common.core.exception;

/**
 * Thrown when the user cancels an operation; callers end quietly on it.
 */
public class UserCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserCanceledException() {
		super("Operation canceled by the user");
	}

	public UserCanceledException(String message) {
		super(message);
	}
}
