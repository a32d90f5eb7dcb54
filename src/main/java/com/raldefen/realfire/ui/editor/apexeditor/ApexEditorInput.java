/*
 * A file-store editor input for Apex that also carries the connection to run against and a flag
 * for executing on open. Raw Apex text is first written to a new file store by
 * NewApexEditorHandler. A null connection is replaced at construction by ConnectionService's
 * default connection.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.handler.NewApexEditorHandler;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class ApexEditorInput extends FileStoreEditorInput {
	/**
	 * False unless the three-argument constructor or the setter turns it on.
	 */
	private boolean executeOnInit = false;

	private SalesforceConnection connection;
	
	public ApexEditorInput(SalesforceConnection connection, String apex) {
		this(connection, apex, false);
	}
	
	public ApexEditorInput(SalesforceConnection connection, String apex, boolean executeOnInit) {
		// The text constructors chain here, so the connection fallback applies to them too.
		this(connection, NewApexEditorHandler.createNewFileStore(apex));
		this.executeOnInit = executeOnInit;
	}

	public ApexEditorInput(SalesforceConnection connection, IFileStore fileInput) {
		super(fileInput);
		this.connection = connection;
		// The fallback is applied only at construction; setConnection can still store null later.
		if (this.connection == null)
			this.connection = ConnectionService.instance.getDefaultConnection();
	}

	public boolean isExecuteOnInit() {
		return executeOnInit;
	}

	public void setExecuteOnInit(boolean executeOnInit) {
		this.executeOnInit = executeOnInit;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
	}

    @Override
    public ImageDescriptor getImageDescriptor() {
		// Every Apex input shows the script.png icon.
		return UIResources.getImageDescriptor("script.png");
    }
}
