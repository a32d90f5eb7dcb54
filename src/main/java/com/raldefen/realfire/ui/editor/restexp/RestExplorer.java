/*
 * An editor that hosts one REST request panel. init takes the connection and request from a
 * RestExplorerInput; for an empty or file-based input it uses an empty request on the default
 * connection. It then points the workbench at a temporary JSON file store. createPartControl
 * builds the panel later and loads the input's connection and request into it. setRestRequest lets
 * callers replace the request afterwards and can send it at once. The editor never reports itself
 * dirty, and its save methods do nothing.
 */
package com.raldefen.realfire.ui.editor.restexp;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restexp.RestPanel;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.part.NullEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * @see RestExplorerInput
 */
public class RestExplorer extends EditorPart {

    public static final String ID = "com.raldefen.realfire.ui.editor.restexp.RestExplorer";

    private RestExplorerInput input;

    private RestPanel restExp;

    /**
     * Created once per editor instance, when the field is initialised; its only use here is as the
     * file store handed to setInput in init.
     */
    private File tempFile = Dtils.createTempFile("realfire-resteditor-", ".json");

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(UiUtils.createGridLayout(1, 0, 0));
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        restExp = new RestPanel(parent, null);
        restExp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Depends on init having set input first. The request may be null when the input's JSON
        // could not be parsed.
        restExp.setConnectionAndRequest(input.getConnection(), input.getRestRequest());
    }

    @Override
    public void setFocus() {
        // no op
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // no op
    }

    @Override
    public void doSaveAs() {
        // no op
    }

    @Override
    public void init(IEditorSite site, IEditorInput editorInput) {
        if (editorInput instanceof RestExplorerInput) {
            this.input = (RestExplorerInput) editorInput;
        } else if (editorInput instanceof NullEditorInput || editorInput instanceof FileStoreEditorInput
                || editorInput instanceof FileEditorInput) {
            // A null, file-store or workspace-file input gets an empty request string on the
            // current default connection.
            this.input = new RestExplorerInput(ConnectionService.instance.getDefaultConnection(), "");
        } else {
            // Any other input type stops the editor from being created.
            throw new SystemException("Unrecognized input format " + editorInput.getClass().getName());
        }

        setSite(site);

        // the editor itself is backed by a temporary file store
        setInput(new FileStoreEditorInput(new LocalFile(tempFile)));
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Only usable after createPartControl, since restExp is null until then. When execute is true,
     * the request is sent right after it is loaded into the panel.
     */
    public void setRestRequest(SalesforceConnection conn, RestRequest restRequest, boolean execute) {
        restExp.setConnectionAndRequest(conn, restRequest);

        if (execute) {
            restExp.sendRequest();
        }
    }
}
