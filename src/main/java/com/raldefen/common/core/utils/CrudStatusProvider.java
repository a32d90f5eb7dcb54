/*
 * Declares the per-row edit queries: new, deleted, changed per field, and failed with its error
 * messages.
 */
package com.raldefen.common.core.utils;

import java.util.List;

/**
 * A row whose edit state (new, changed, deleted, failed) is shown in tables.
 */
public interface CrudStatusProvider {

	boolean isNew();

	boolean isDeleted();

	boolean isUpdated(String field);

	boolean isErrored();

	List<String> getErrors();
}
