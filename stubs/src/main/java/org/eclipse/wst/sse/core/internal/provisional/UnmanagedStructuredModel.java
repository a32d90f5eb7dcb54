/*
 * Part of the stand-in for WTP's org.eclipse.wst.sse.core (see StructuredModelManager): the
 * model an unmanaged create gives, holding a new empty document.
 */
package org.eclipse.wst.sse.core.internal.provisional;

import org.eclipse.jface.text.Document;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

public class UnmanagedStructuredModel implements IStructuredModel {

	private static class StructuredDocument extends Document implements IStructuredDocument {
	}

	private final String contentTypeId;
	private final IStructuredDocument document = new StructuredDocument();

	public UnmanagedStructuredModel(String contentTypeId) {
		this.contentTypeId = contentTypeId;
	}

	@Override
	public String getContentTypeIdentifier() {
		return contentTypeId;
	}

	@Override
	public IStructuredDocument getStructuredDocument() {
		return document;
	}
}
