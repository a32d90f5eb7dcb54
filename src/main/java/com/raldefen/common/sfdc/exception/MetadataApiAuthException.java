package com.raldefen.common.sfdc.exception;

import com.raldefen.common.core.exception.BusinessException;

/**
 * The user may not use the Metadata API (e.g. missing "Modify All Data"/"Modify Metadata"
 * permission, or an edition without API access).
 */
public class MetadataApiAuthException extends BusinessException {

	public MetadataApiAuthException() {
		super("No access to the Metadata API for this user");
	}

	/** faultCode is the SOAP fault code (e.g. INSUFFICIENT_ACCESS); the message tells the details. */
	public MetadataApiAuthException(String faultCode, String message) {
		super(faultCode == null ? message : faultCode + ": " + message);
	}
}
