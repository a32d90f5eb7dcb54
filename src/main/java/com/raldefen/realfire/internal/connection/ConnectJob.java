/*
 * Logs a SalesforceConnection in as a background job, through OAuth or by retrying a password
 * until login succeeds or the user gives up. connect sets the connection's details-loaded flag and
 * fires Entity_Updated before trying, then clears the flag and fires again in its finally block.
 * For credentials, resolveToken first tries a saved password, then blocks on a CredentialsDialog
 * after each ConnectionBusinessException.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Logs in to the given connection, prompting for the password when needed.
 */
public class ConnectJob extends Job {
	private SalesforceConnection connection = null;
	private int attemptCount;
	private boolean reconnect;
	private Runnable onSuccess;
	private Runnable onFailure;
	
	public ConnectJob(SalesforceConnection connection) {
		this(connection, false, null, null);
	}

	public ConnectJob(SalesforceConnection connection, Runnable onSuccess, Runnable onFailure) {
		this(connection, false, onSuccess, onFailure);
	}

	public ConnectJob(SalesforceConnection connection, boolean reconnect, Runnable onSuccess, Runnable onFailure) {
		// Job name example: for a connection named Dev, reconnect gives "Session Timedout.
		// Reconnecting to 'Dev'..." and otherwise "Connecting to 'Dev'...".
		super((reconnect ? "Session Timedout. Rec" : "C") + "onnecting to '" + connection.getName() + "'...");
		this.connection = connection;
		this.reconnect = reconnect;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		setPriority(Job.SHORT);
		// The rule conflicts with other rules for the same connection while its details-loaded
		// flag is set, and connect holds that flag for the whole attempt.
		setRule(new ConnectionSchedulingRule(connection));
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Connecting to " + connection.getName() + "...", IProgressMonitor.UNKNOWN);
		try {
			connect(monitor, true);
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
		// Returns OK even when connect cancelled or threw; failures surface through handleError
		// and onFailure instead.
		return Status.OK_STATUS;
	}

	public IStatus connect(IProgressMonitor monitor, boolean retrieveSobjects) {
		connection.setDetailsLoaded(true);
		EventService.instance.fire(EventType.Entity_Updated, connection);
		try {
			// attemptCount works as a stop marker, not a counter: showTokenPrompt sets it to 8. It
			// is reset at the start of each call.
			attemptCount = 0;
			String lastError = null;

			while (true) {
				
				// OAuth needs no password and gets a single attempt; any exception reports the
				// error and cancels.
				if(connection.isOAuth()) {
					try {
						connection.connectIfNeeded(monitor, reconnect, retrieveSobjects);
						UiUtils.runAsync(onSuccess);
						return Status.OK_STATUS;
					} catch (Exception e) {
						UiUtils.handleError(e);
						return cancelJob(monitor);	
					}
				}

				String password = resolveToken(connection, lastError);
				if(StringUtils.isEmpty(password)) {
					return cancelJob(monitor);
				}
			
				try {
					connection.connectIfNeeded(monitor, reconnect, retrieveSobjects);
					// The password is stored only after connectIfNeeded returns without throwing.
					ConnectionService.instance.setPassword(connection, password);
					if (onSuccess != null) {
						UiUtils.runOnUiThread(onSuccess);
					}
					return Status.OK_STATUS;
				} catch (ConnectionBusinessException be) {
					lastError = be.getMessage();
					// Do not save the password when there is an error
					ConnectionService.instance.setPassword(connection, (String) null);
					
					// Loops with lastError set, so resolveToken skips the saved password and
					// prompts with the error shown.
					continue;
				}catch (Exception e) {
					UiUtils.handleError(e);
					return cancelJob(monitor);	
				}
			}
		} finally {
			connection.setDetailsLoaded(false);
			EventService.instance.fire(EventType.Entity_Updated, connection);
		}
	}

	/**
	 * The saved password is used only when there is no previous error. Otherwise it prompts, then
	 * rereads ConnectionService for the config, and returns null once the prompt has set
	 * attemptCount to 8.
	 */
	private String resolveToken(SalesforceConnection connection, String lastError) {
		if(StringUtils.isEmpty(lastError)) {
			String savedPassword = ConnectionService.instance.getPassword(connection.getConfig());
			if(Dtils.isNotBlank(savedPassword)) {
				return savedPassword;
			}
		}
		showTokenPrompt(lastError);
		if (attemptCount == 8) {
			return null;
		} else {
			return ConnectionService.instance.getPassword(connection.getConfig());
		}
		
	}

	private void showTokenPrompt(String lastError) {
		// syncExec blocks this job thread until the dialog closes, so attemptCount is already
		// updated when resolveToken reads it.
		UiUtils.getDisplay2().syncExec(() -> {
			
			CredentialsDialog dialog = new CredentialsDialog(UiUtils.getModalShell(), connection.getConfig(), lastError);
			if (UiUtils.isOne(dialog.open())) {
				attemptCount = 8;
				return;
			}
		});
	}

	private IStatus cancelJob(IProgressMonitor monitor) {
		UiUtils.runOnUiThread(onFailure);
		monitor.setCanceled(true);
		return Status.CANCEL_STATUS;
	}

}
