/*
 * Eclipse background job that tries a login for a new connection, by OAuth or by username and
 * password, and reports the outcome through callbacks. run always returns OK status. Success or
 * failure is conveyed only by passing the login result or the caught exception to onSuccess or
 * onError, queued on the UI thread.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.model.AuthType;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ConnectionTestJob extends Job {

    private Consumer<Object> onSuccess;
    private Consumer<Exception> onError;
    private String username;
    private String password;
    /**
     * The default is overwritten by the constructor.
     */
    private OrgType orgType = OrgType.sandbox;
    private String version;
    private boolean interactive;

    private AuthType authType;

    public ConnectionTestJob(AuthType authType, boolean interactive, String username, String password, OrgType orgType, String version, Consumer<Object> onSuccess, Consumer<Exception> onError) {
        super("Testing Connection...");
        this.authType = authType;
        this.interactive = interactive;
        this.username = username;
        this.password = password;
        this.orgType = orgType;
        this.version = version;
        this.onSuccess = onSuccess;
        this.onError = onError;
        setPriority(Job.SHORT);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        monitor.beginTask("Connecting...", IProgressMonitor.UNKNOWN);

        LoginHandler handler = new LoginHandler();
        Object result = null;

        try {

            // Any auth type other than oauth uses the credentials login, and only that path uses
            // the password.
            if (authType == AuthType.oauth) {
                result = handler.initOAuth(monitor, interactive, "New Connection", username, orgType, version);
            } else {
                result = handler.loginWithCredentials("New Connection", username, password, orgType, version);
            }

            // The result is copied to an effectively final local so the lambda can capture it.
            Object finalResult = result;
            UiUtils.runOnUiThread(() -> onSuccess.accept(finalResult));
        } catch (Exception e) {
            // Only Exception is caught; Errors thrown by the login propagate out of run.
            UiUtils.runOnUiThread(() -> onError.accept(e));
        }
        return Status.OK_STATUS;
    }


}
