/*
 * Stand-in for WTP's org.eclipse.wst.sse.core.internal.provisional.IModelManager (see
 * StructuredModelManager for why the served 2007 build is not used): only the call this project
 * makes.
 */
package org.eclipse.wst.sse.core.internal.provisional;

public interface IModelManager {

	/** A new model of the given content type, not shared with or tracked by anyone. */
	IStructuredModel createUnManagedStructuredModelFor(String contentTypeId);
}
