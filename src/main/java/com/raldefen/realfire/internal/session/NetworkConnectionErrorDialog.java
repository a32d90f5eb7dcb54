/*
 * Modal dialog shown when the Internet cannot be reached: it shows a message in dark red and
 * offers to retry, open network preferences, or exit. A retry re-reads proxy settings, resets the
 * default REST client and probes again under a progress indicator, closing only on success and
 * otherwise showing an error line. Startup also uses the static probes: isInternetAvailable needs
 * both the Salesforce production login URL and a Realfire check URL to answer, and canReachUrl
 * tests each one within a time limit.
 */
package com.raldefen.realfire.internal.session;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.CloseableDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class NetworkConnectionErrorDialog extends CloseableDialog {
	
	private static String defaultMessage = "Error connecting to Internet. Realfire needs internet connection to interact with Salesforce.\n\n" +
			"Usually this is due to Proxy requirements in your environment. If so, please configure proxy settings below and try again.";
	
	public NetworkConnectionErrorDialog(Shell parentShell) {
		this(parentShell, "Network Connectivity Error", defaultMessage);
	}
	
	/**
	 * Stores title and message for createDialogArea, which reads them when the dialog content is
	 * built.
	 */
	public NetworkConnectionErrorDialog(Shell parentShell, String title, String message) {
		super(parentShell, "NetworkConnectionErrorDialog");
		this.title = title;
		this.message = message;
	}
	
	private String title;
	private String message;
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/web_wizban.png"));
		setTitle(title);
		Composite container = (Composite) super.createDialogArea(parent);
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		SourceEditor sourceEditor = new SourceEditor(composite, true, true, false);
		sourceEditor.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		sourceEditor.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		sourceEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		sourceEditor.setText(message);
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK_ID goes to the overridden okPressed, so Try Again checks the connection instead of
		// closing at once; 999 and 998 are custom ids handled in buttonPressed.
		createButton(parent, IDialogConstants.OK_ID, "Try Again", true);
		createButton(parent, 999, "Network Config", false);
		createButton(parent, 998, "Exit App", false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Exit App ends the JVM with status -1 at once, so nothing after it runs.
		if(buttonId == 998) {
		    System.exit(-1);
		}
		if(buttonId == 999) {
			// After the preferences page, a connectivity check starts in a job, so the dialog
			// closes by itself if the new settings work.
			Preferences.openNetworkPreferencesPage();
			UiUtils.createJob("", true, monitor -> {
				okPressed();
			});
			return;
		}
		if(buttonId == 997) {
			UiUtils.restartWorkbench();
			return;
		}
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void okPressed() {
		// The check runs inside the progress runner, and its results go back through runOnUiThread
		// because SWT dialog methods must run on the UI thread.
		UiUtils.runWithProgress("Checking Internet Connection...", -1, monitor -> {
			// Proxy and client are reset before probing so the probe uses any settings just
			// changed in preferences.
			ProxyProvider.reinit();
			RestClient.resetDefault();
			if(!isInternetAvailable()) {
				UiUtils.runOnUiThread(()-> {
					setErrorMessage("Still not able to connect to Internet");
				});
			} else {
				UiUtils.runOnUiThread(()-> {
					super.okPressed();
				});
			}
		});
	}

	public static boolean isInternetAvailable() {
		// Both URLs must answer; if the first fails, && stops early and the second is not tried.
		if(canReachUrl(OrgType.production.getLoginUrl()) && canReachUrl(RealfireUrls.instance.connectCheckUrl())) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the request in a job and polls two shared flags from the calling thread, so the
	 * caller's wait is capped apart from the request itself; errors in the job or here are logged
	 * and give false.
	 */
	public static boolean canReachUrl(String url) {
		try {
			// running drops to false in the job's finally whether the GET succeeded or threw, and
			// reachable is set only after getText returns.
			AtomicBoolean running = new AtomicBoolean(true);
			AtomicBoolean reachable = new AtomicBoolean(false);

			Job job = UiUtils.createJob("Connection detection", true, monitor -> {
				try {
					RestClient restClient = new RestClient(null, null, 500, 2000);
					restClient.withTimeouts(false);
					restClient.getText(url);
					reachable.set(true);
				} catch(Exception ex) {
					UiUtils.logError(ex);
				} finally {
					running.set(false);
				}
			});
			
			// Poll the probe job for at most 5 seconds
			long startMillis = System.currentTimeMillis();
			try {
				// The loop checks about every 500 ms; at 5000 ms elapsed the limit is not yet
				// passed, so a probe still running is given up near 5500 ms.
				while (running.get()) {
					Thread.yield();
					if (System.currentTimeMillis() - startMillis > 5000) {
						return false;
					}
					Dtils.sleepMs(500);
				}
				return reachable.get();
			} finally {
				// The job is cancelled on every exit from the loop, including the timeout return.
				job.cancel();
			}
		} catch (Exception ex) {
			UiUtils.logError(ex);
			return false;
		}
	}
}
