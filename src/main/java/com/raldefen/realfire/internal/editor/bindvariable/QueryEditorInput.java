/*
 * Editor input for a SOQL query editor: a file store holding the query text, paired with the
 * Salesforce connection the query runs against. The SOQL constructors create that file store
 * through NewQueryEditorHandler and then chain to the file-store constructor, which substitutes
 * the default connection when none is given.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.handler.NewQueryEditorHandler;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class QueryEditorInput extends FileStoreEditorInput implements ConnectionProvider {
	private boolean useNewQuery = false;
	private SalesforceConnection connection;

	public QueryEditorInput(SalesforceConnection connection, String soql) {
		this(connection, soql, false);
	}

	public QueryEditorInput(SalesforceConnection connection, String soql, boolean useNewQuery) {
		this(connection, NewQueryEditorHandler.createNewFileStore(soql));
		// Assigned after the chained constructor, so it overrides the false field default only for
		// this path.
		this.useNewQuery = useNewQuery;
	}

	public QueryEditorInput(SalesforceConnection connection, IFileStore fileStore) {
		super(fileStore);
		this.connection = connection;

		// Only construction applies this fallback; setConnection stores whatever it is given, null
		// included.
		if (this.connection == null) {
			this.connection = ConnectionService.instance.getDefaultConnection();
		}
	}

	@Override
	public SalesforceConnection getConnection() {
		return connection;
	}

	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return UIResources.getImageDescriptor("soql_script.png");
	}

}
