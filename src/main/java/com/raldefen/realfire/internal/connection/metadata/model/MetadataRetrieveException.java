/*
 * Business exception raised with a retrieve's result, which it exposes so handlers can look at the
 * full retrieve messages.
 */
package com.raldefen.realfire.internal.connection.metadata.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;

/**
 * A retrieve finished without returning any files; the messages of the retrieve tell why.
 */
public class MetadataRetrieveException extends BusinessException {
	/**
	 * transient leaves the result out of Java serialization, so a deserialized copy returns null
	 * from getResult.
	 */
	private final transient RetrieveResult result;

	public MetadataRetrieveException(RetrieveResult result) {
		// A message "x" gives "Retrieve returned no components: x", and an empty message adds
		// nothing. A null message fails on isEmpty.
		super("Retrieve returned no components" + (result.getMessage().isEmpty() ? "" : ": " + result.getMessage()));
		this.result = result;
	}

	public RetrieveResult getResult() {
		return result;
	}
}
