/*
 * Bundles several task failures into one unchecked exception. The first failure becomes the cause
 * and part of the message, the others become suppressed exceptions, and a copy of the full list is
 * kept.
 */
package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown by ParallelExecutor.await when one or more tasks failed; holds every failure in task
 * order. The first failure is the cause.
 */
public class ParallelExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<Throwable> exceptions;

	public ParallelExecutionException(String message, List<Throwable> exceptions) {
		// exceptions must be non-empty, because an empty list makes get(0) throw
		// IndexOutOfBoundsException during construction.
		super(message + ": " + exceptions.get(0).getMessage(), exceptions.get(0));
		this.exceptions = new ArrayList<>(exceptions);
		for (int i = 1; i < exceptions.size(); i++) {
			addSuppressed(exceptions.get(i));
		}
	}

	public List<Throwable> getExceptions() {
		return exceptions;
	}
}
