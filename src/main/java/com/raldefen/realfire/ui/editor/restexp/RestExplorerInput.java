/*
 * Editor input that carries a connection, a REST request as JSON text, and a flag for running the
 * request on open. The JSON is kept as text and is parsed again on each getRestRequest call. The
 * input reports that it does not exist, and it supplies no name, tooltip, persistable element or
 * adapters.
 */
package com.raldefen.realfire.ui.editor.restexp;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class RestExplorerInput implements ConnectionProvider, IEditorInput {

    private SalesforceConnection connection;
    private String restReqJson;
    /**
     * Callers read it through isExecuteOnInit; nothing in this class acts on it.
     */
    private boolean executeOnInit = false;

    public RestExplorerInput(SalesforceConnection connection, String restReqJson) {
        this(connection, restReqJson, false);
    }

    public RestExplorerInput(SalesforceConnection connection, String restReqJson, boolean executeOnInit) {
        // A null connection is replaced by the default connection once, at construction, so a
        // later change of default does not affect this input.
        this.connection = Dtils.firstNotNull(connection, ConnectionService.instance.getDefaultConnection());
        this.restReqJson = restReqJson;
        setExecuteOnInit(executeOnInit);
    }

    @Override
    public SalesforceConnection getConnection() {
        return connection;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return UIResources.getImageDescriptor("soql_script.png");
    }

    @Override
    public boolean exists() {
        return false;
    }

    public RestRequest getRestRequest() {
        // Parsing is wrapped by the tryOf/orElse chain, so a parse that fails returns null to the
        // caller instead of throwing.
        return Dtils.tryOf(() -> (RestRequest) JsonMapper.INSTANCE.toObject(restReqJson, RestRequest.class)).orElse(null);
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    public boolean isExecuteOnInit() {
        return executeOnInit;
    }

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public RestExplorerInput setExecuteOnInit(boolean executeOnInit) {
        this.executeOnInit = executeOnInit;
        return this;
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }
}
