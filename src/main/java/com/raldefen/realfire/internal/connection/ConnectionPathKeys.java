/*
 * Qualified-name key for storing a source connection's metadata source path.
 */
package com.raldefen.realfire.internal.connection;

import org.eclipse.core.runtime.QualifiedName;

public interface ConnectionPathKeys {
	
	QualifiedName SOURCE_CONNECTION_PATH_KEY = new QualifiedName("com.raldefen.realfire", "sourceConnectionMetadataSourcePath");
}
