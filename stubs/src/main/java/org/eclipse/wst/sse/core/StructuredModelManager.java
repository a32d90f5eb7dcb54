/*
 * Stand-in for WTP's org.eclipse.wst.sse.core.StructuredModelManager. The served
 * org.eclipse.wst.sse:core 1.1.202 (2007) cannot run here: as a bundle it requires
 * org.eclipse.wst.common.uriresolver, com.ibm.icu and emf.common [2.2,2.4), and it has no XML
 * model handler without wst.xml.core. Only what this project calls: the shared model manager.
 */
package org.eclipse.wst.sse.core;

import org.eclipse.wst.sse.core.internal.provisional.IModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.UnmanagedStructuredModel;

public final class StructuredModelManager {

	private static final IModelManager MANAGER = new IModelManager() {
		@Override
		public IStructuredModel createUnManagedStructuredModelFor(String contentTypeId) {
			return new UnmanagedStructuredModel(contentTypeId);
		}
	};

	private StructuredModelManager() {
	}

	public static IModelManager getModelManager() {
		return MANAGER;
	}
}
