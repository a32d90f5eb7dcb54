/*
 * Stand-in for WTP's org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument (see
 * StructuredModelManager): the document type of a structured model; this project uses it as a
 * plain IDocument.
 */
package org.eclipse.wst.sse.core.internal.provisional.text;

import org.eclipse.jface.text.IDocument;

public interface IStructuredDocument extends IDocument {
}
