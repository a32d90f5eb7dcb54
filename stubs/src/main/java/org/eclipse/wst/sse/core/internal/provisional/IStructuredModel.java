/*
 * Stand-in for WTP's org.eclipse.wst.sse.core.internal.provisional.IStructuredModel (see
 * StructuredModelManager): a model of one content type over its own document.
 */
package org.eclipse.wst.sse.core.internal.provisional;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

public interface IStructuredModel {

	String getContentTypeIdentifier();

	IStructuredDocument getStructuredDocument();
}
