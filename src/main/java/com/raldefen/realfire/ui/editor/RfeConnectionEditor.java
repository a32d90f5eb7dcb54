/*
 * Base for editor parts that expose a connection; it declares getConnection abstract again, so
 * every subclass must supply it.
 */
package com.raldefen.realfire.ui.editor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.RfeEditorPart;

public abstract class RfeConnectionEditor extends RfeEditorPart implements ConnectionProvider {

	@Override
	abstract public SalesforceConnection getConnection();

}
