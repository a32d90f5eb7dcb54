/*
 * SWT panel that builds REST requests over a selected connection, sends them, and shows the
 * response. A header bar holds the connection selector, method combo, resource combo and a
 * toolbar; below it, a vertical sash splits a request body editor (the default JSON editor or one
 * supplied by the caller) from tabs showing the formatted and raw response. The panel keeps one
 * current RestRequest: setConnectionAndRequest, setRequest and editRequest replace it and call
 * refreshFields to push it into the widgets. sendRequest instead builds a fresh request from the
 * widgets, taking only the headers from the current one, records it in history, runs it through
 * the connection's progress runner and posts the results back on the UI thread.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectJob;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.restclient.RestResponse;
import com.raldefen.realfire.internal.restclient.SessionRestClient;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class RestPanel extends Composite {

	/**
	 * Current request: null until setConnectionAndRequest or setRequest runs, yet sendRequest
	 * reads its headers and collectRequest writes into it, so one of those must run first.
	 */
	private RestRequest request ;
	private ConnectionCombo connectionSelector;
	private Combo methodCombo;
	private CTabFolder tabFolder;
	private CTabItem tbtmResponse;
	private CTabItem tbtmRaw;
	private Composite cmpResponse;
	private Label headerStatus;
	private Label lblStatusCode;
	private Label headerTime;
	private Label headerSize;
	private Composite cmpRawResponse;
	/**
	 * Created only by createRequestEditor; it stays null when the caller supplies its own editor,
	 * which is why every use checks it.
	 */
	private TMSourceViewer requestBodyTextEditor;
	private Composite headerBar;
	private TMSourceViewer responseEditor;
	private TMSourceViewer rawResponseEditor;
	private ConnectionPanel fileComposite;
	private ActionToolBar actionToolBar;
	/**
	 * Replaced on each showProgress and disposed by hideProgress.
	 */
	private ProgressPanel progressPanel;
	private RestRequestCombo resourceCombo;
	/**
	 * Status row that also receives the progress panel while a call runs.
	 */
	private Composite headerTop;
	/**
	 * Its weights are switched by onMethodChanged to show or hide the body editor.
	 */
	private SashForm sashForm;

	/**
	 * Create the composite.
	 * @param parent
	 */
	public RestPanel(Composite parent, Consumer<Composite> onCreateRequestEditor) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		
		// The header bar and the sash are children of this panel, and its connection follows the
		// selector (see the listener below).
		fileComposite = new ConnectionPanel(this, null) ;
		
		headerBar = new Composite(fileComposite, SWT.NONE);
		headerBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		headerBar.setLayout(UiUtils.createGridLayout(4, 0, 0));
		
		connectionSelector = new ConnectionCombo(headerBar);
		connectionSelector.setSelectionListener(c -> fileComposite.setConnection(c));
		
		methodCombo = new MethodCombo(headerBar);
		methodCombo.addSelectionListener(UiUtils.createSelectionAdapter(se -> onMethodChanged()));
		
		// setRequest and sendRequest are handed to the combo as callbacks, so it can load a
		// request or send one directly.
		resourceCombo = new RestRequestCombo(headerBar, this::setRequest, this::sendRequest);
		// Enter in the resource combo sends the request.
		resourceCombo.addKeyListener(UiUtils.createKeyListener(ke -> {
			if (UiUtils.isEnterKey(ke)) {
				sendRequest();
			}
		}));
		
		
		actionToolBar = new ActionToolBar(headerBar, false);
		actionToolBar.addExecuteItem(this::sendRequest);
		actionToolBar.addEditItem(this::editRequest);
		// The copy menu and the history button are added only when LicenseManager reports
		// isPackageXmlAllowed.
		if (LicenseManager.instance.isPackageXmlAllowed()) {
			actionToolBar.addMenuItem("Copy", "copy.gif", m -> {
				m.addItem("As cURL", this::copyAsCurl);
				m.addItem("As Plain Text", this::copyAsPlainText);
			}) ;
			
			actionToolBar.addIconItem("time_obj.png", "History", "Show history", this::showHistory);
		}
		
		sashForm = new SashForm(fileComposite, SWT.SMOOTH | SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// ========================
		// Request editor (top)
		// ========================
		Composite editorTop = new Composite(sashForm, SWT.NONE);
		// Four columns; the default body editor spans all of them.
		editorTop.setLayout(UiUtils.createGridLayout(4, 0, 0));
		
		// When a caller supplies the editor, requestBodyTextEditor stays null, so this panel never
		// sends, copies or shows a body.
		if(onCreateRequestEditor != null) {
			// Caller supplied request editor
			onCreateRequestEditor.accept(editorTop);
		} else {
			// Default JSON body editor
			createRequestEditor(editorTop);
		}
		
		
		// ========================
		// Response editor (bottom)
		// ========================
		tabFolder = new CTabFolder(sashForm, SWT.BOTTOM);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		
		tbtmResponse = new CTabItem(tabFolder, SWT.NONE);
		tbtmResponse.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/hierarchicalLayout.png"));
		tbtmResponse.setText("Response");
		// The Response tab is selected at start, ahead of Raw.
		tabFolder.setSelection(tbtmResponse) ;
		
		cmpResponse = new Composite(tabFolder, SWT.NONE);
		tbtmResponse.setControl(cmpResponse);
		GridLayout gl_cmpResponse = new GridLayout(1, false);
		gl_cmpResponse.marginHeight = 0;
		gl_cmpResponse.marginWidth = 0;
		cmpResponse.setLayout(gl_cmpResponse);
		
		headerTop = new Composite(cmpResponse, SWT.NONE);
		GridData gd_headerTop = new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1);
		gd_headerTop.heightHint = 30;
		headerTop.setLayoutData(gd_headerTop);
		// Seven columns: toolbar, four labels, a filler label, and a seventh slot for the progress
		// panel that showProgress adds.
		headerTop.setLayout(new GridLayout(7, false));
		
		ToolBar toolBar = new ToolBar(headerTop, SWT.FLAT);
		// Opens the formatted response text in an editor.
		UiUtils.addToolItem(toolBar, "", "correction_cast.gif", this::openResponseInEditor) ;
		
		headerStatus = new Label(headerTop, SWT.NONE);
		headerStatus.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		headerStatus.setText("Status:");
		
		lblStatusCode = new Label(headerTop, SWT.NONE);
		lblStatusCode.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		lblStatusCode.setText("");
		
		headerTime = new Label(headerTop, SWT.NONE);
		headerTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		headerTime.setText("Time: ");
		
		headerSize = new Label(headerTop, SWT.NONE);
		headerSize.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		headerSize.setText("Size");
		
		new Label(headerTop, SWT.NONE);
		
		// Response Editor
		responseEditor = new TMSourceViewer(cmpResponse, true, false, SourceLanguage.json) ;
		responseEditor.setLayoutData2(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		
		tbtmRaw = new CTabItem(tabFolder, SWT.NONE);
		tbtmRaw.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/task_obj.gif"));
		tbtmRaw.setText("Raw");
		
		cmpRawResponse = new Composite(tabFolder, SWT.NONE);
		tbtmRaw.setControl(cmpRawResponse);
		GridLayout gl_cmpRawResponse = new GridLayout(1, false);
		gl_cmpRawResponse.verticalSpacing = 0;
		gl_cmpRawResponse.marginWidth = 5;
		gl_cmpRawResponse.marginHeight = 5;
		gl_cmpRawResponse.horizontalSpacing = 0;
		cmpRawResponse.setLayout(gl_cmpRawResponse);
		
		// Raw output uses HTTP highlighting instead of JSON.
		rawResponseEditor = new TMSourceViewer(cmpRawResponse, true, false, SourceLanguage.http) ;
		rawResponseEditor.setLayoutData2(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
	}
	
	/**
	 * Returns silently when the selected connection is not connected. Otherwise it copies a
	 * multi-line cURL command built from the server URL, the expanded resource path, the session
	 * ID as a bearer token, and fixed headers.
	 */
	private void copyAsCurl() {
		StringBuilder sb = new StringBuilder() ;
		SalesforceConnection connection = this.connectionSelector.getSelectedConnectionDetails();
		if(!connection.isConnected()) return;
		
		// A space, a backslash and a newline: the shell's line-continuation sequence.
		String sep = " \\\n";
		String method = methodCombo.getText();
		sb.append("curl -X " + method).append(sep);
		// Single quotes keep the shell from interpreting '&' and '?' in the URL.
		sb.append("  '" + connection.getSessionChecked().getServerUrl() + buildUrl(connection) + "'").append(sep);
		sb.append("  -H 'Authorization: Bearer " + connection.getSessionChecked().getSessionId() + "'").append(sep);
		sb.append("  -H 'Content-Type: application/json'").append(sep);
		sb.append("  -H 'X-Generated-By: Acme Workbench " + ProductInfo.version + "'").append(sep);
		sb.append("  -H 'cache-control: no-cache'").append(sep);
		// A body is added only for POST, PUT or PATCH, and only when the default editor exists.
		if(!UiUtils.isDisposedOrNull(requestBodyTextEditor) && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
			String body = requestBodyTextEditor.getText();
			// escape single quotes so the body stays inside the shell quotes
			if(body != null) body = body.replace("'", "'\\''");
			sb.append("  -d '" + body + "'");
		}
		
		UiUtils.copyToClipboard(sb.toString());
	}
	
	/**
	 * Same checks as copyAsCurl, but it produces HTTP-message text: the method with only the path,
	 * a Host line holding the server URL, then the headers.
	 */
	private void copyAsPlainText() {
		StringBuilder sb = new StringBuilder() ;
		SalesforceConnection connection = this.connectionSelector.getSelectedConnectionDetails();
		if(!connection.isConnected()) return;
		
		String sep = "\n";
		String method = methodCombo.getText();
		sb.append(method + " " + buildUrl(connection)).append(sep);
		sb.append("Host: " + connection.getSessionChecked().getServerUrl()).append(sep);
		sb.append("Authorization: Bearer " + connection.getSessionChecked().getSessionId()).append(sep);
		sb.append("Content-Type: application/json").append(sep);
		sb.append("X-Generated-By: Acme Workbench " + ProductInfo.version).append(sep);
		if(!UiUtils.isDisposedOrNull(requestBodyTextEditor) && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
			// The blank line separates the headers from the body, as in an HTTP message.
			sb.append("\n");
			sb.append(requestBodyTextEditor.getText());
		}
		
		UiUtils.copyToClipboard(sb.toString());
	}
	
	private void showHistory() {
		// The command runs first, then the view's filter is set to the "Rest API" entries.
		UiUtils.executeCommand("com.raldefen.realfire.ui.command.ShowExecutionHistory", (Event) null);
		ExecutionHistoryView.setExecutionHistoryFilter("Rest API");
	}
	

	/**
	 * Does nothing when the response is empty. Otherwise it writes the formatted (possibly
	 * prettified) text to a temporary .json file and opens that file.
	 */
	private void openResponseInEditor() {
		if(responseEditor == null || Dtils.isBlank(responseEditor.getText())) return;
		File tempFrile = Dtils.createTempFile("realfire-restapi-response", ".json");
		Dtils.writeFile(tempFrile, responseEditor.getText());
		UiUtils.openFileInEditor2(tempFrile.getAbsolutePath()) ;
	}


	private void setRequest(RestRequest request) {
		this.request = request ;
		refreshFields();
	}
	
	private void editRequest() {

		// collectRequest first copies the on-screen values into the current request, so the dialog
		// starts from what the user sees. open() returns 0 (Window.OK) only for OK; any other
		// result returns here, leaving the values copied by collectRequest in place.
		RequestEditorDialog dlg = new RequestEditorDialog(UiUtils.getModalShell(), collectRequest()) ;
		if(!UiUtils.isZero(dlg.open())) return ;
		// The dialog hands back the same instance it edited; refreshFields then shows the rebuilt
		// URL, query string included, in the resource combo.
		this.request = dlg.getRequest() ;
		refreshFields() ;
	}
	
	/**
	 * Writes the URL, method and body into the current request and returns it; headers are left as
	 * they are. The body becomes null when there is no default editor.
	 */
	private RestRequest collectRequest() {
		request.setUrl(resourceCombo.getText()) ;
		request.setMethod(HttpMethod.valueOf(methodCombo.getText()));
		request.setBody(requestBodyTextEditor == null ? null : requestBodyTextEditor.getText()); 
		return request ;
	}

	/**
	 * Invoked when http method changed. Configure the UI elements based on the http method selection
	 * like show/hide body etc
	 */
	protected void onMethodChanged() {
		String method = methodCombo.getText();
		boolean hasBody = false ;
		// Only POST, PUT and PATCH count as having a body; any other text falls through with
		// hasBody false.
		switch (method) {
		case "POST":
		case "PUT":
		case "PATCH":
			hasBody = true ;
			break;
		}
		if(hasBody) {
			// 20/80 gives the body editor a fifth of the height; 0/100 hides it entirely.
			sashForm.setWeights(new int[] {20, 80});
		} else {
			sashForm.setWeights(new int[] {0, 100});
		}
		
		// Focus goes to the body only when a resource is already typed and the method takes a
		// body; otherwise the resource combo gets focus.
		if(Dtils.isNotBlank(resourceCombo.getText()) && hasBody) {
			if(requestBodyTextEditor != null) requestBodyTextEditor.getControl().setFocus();
		} else {
			resourceCombo.setFocus();
		}
	}


	/**
	 * Create default request editor
	 * @param g
	 */
	private void createRequestEditor(Composite g) {
		requestBodyTextEditor = new TMSourceViewer(g, false, false, SourceLanguage.json);
		requestBodyTextEditor.setLayoutData2(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		// Lays out the whole panel again so the new editor gets its size.
		layout(true, true);
	}


	/**
	 * Shows an error dialog and returns null when no connection is selected.
	 */
	private SalesforceConnection getSelectedConnection() {
		SalesforceConnection connection = connectionSelector.getSelectedConnection() ;
		if(connection == null) {
			UiUtils.showError("Select Connection", "Please select a connection to execute api request. "
					+ "If there are no connections listed, try adding a new connection using 'New Connection' command.");
			return null ;
		}
		return connection ;
	}
	

	public void sendRequest() {
		SalesforceConnection connection = getSelectedConnection() ;
		if(connection == null) return ;
		
		try {
			if(!connection.isConnected()) {
				// The ConnectJob gets sendRequest as its callback, so the request is retried once
				// the connection is made; returning here prevents sending now.
				UiUtils.runJob(new ConnectJob(connection, () -> sendRequest(), null));
				return ;
			}
			// Checked after the connection step, so a blank URL still triggers a connect before
			// this error appears.
			if(Dtils.isBlank(resourceCombo.getText()) ) {
				UiUtils.showError("Url is required", "Please enter Url and try again.");
				return ;
			}
			
			showProgress();
			
			// A new request is built from the widgets, so the call does not depend on
			// this.request; only the header map is taken from this.request.
			RestRequest request = new RestRequest();
			request.setUrl(buildUrl(connection));
			// An empty body is sent as null.
			request.setBody(requestBodyTextEditor == null ? null : Dtils.nullIfEmpty(requestBodyTextEditor.getText()));
			request.setMethod(HttpMethod.valueOf(methodCombo.getText()));
			request.setHeaders(this.request.getHeaders());
			
			// The request is saved to history before the call runs, so failed calls are recorded
			// too. The resource combo is then reloaded.
			String json = JsonMapper.INSTANCE.toJson(request);
			ExecutionHistoryService.instance.addExecution(connection.getName(), json) ;
			resourceCombo.reload();
			
			SessionRestClient restClient = connection.getSfdcClient();
			// Every widget update inside the callback goes through runOnUiThread, since SWT
			// widgets may be touched only on the UI thread.
			connection.runWithProgress("Executing...", p -> {
				try {
					// A total of -1 (IProgressMonitor.UNKNOWN) shows an indeterminate progress
					// bar.
					p.beginTask("Executing Api Request...", -1);
					// Elapsed time runs from just before execute until the UI runnable runs, so it
					// includes the wait for the UI thread.
					long startTime = System.currentTimeMillis() ;
					RestResponse response = restClient.execute(request.getMethod(), request.getHeaders(), request.getUrl(), request.getBody());
					UiUtils.runOnUiThread(() -> {
						lblStatusCode.setText(response.getStatusCode() + " " + response.getMethod());
						// Codes below 300 show green, others red: 204 is green, while 302 and 404
						// are red.
						lblStatusCode.setForeground(SWTResourceManager.getColor(response.getStatusCode() < 300 ? SWT.COLOR_DARK_GREEN : SWT.COLOR_DARK_RED)); 
					
						// Size is the body's byte count, so a 1024-byte body shows "Size: 1024"; a
						// blank body counts as 0 and clears the response editor.
						int responseSize = Dtils.isBlank(response.getBody()) ? 0 : response.getBody().length ; 
						headerTime.setText("Time: " + (System.currentTimeMillis() - startTime) + "ms");
						headerSize.setText("Size: " + responseSize);
						
						if(responseSize > 0) {
							responseEditor.setText(formatBody(response)) ;
						} else {
							responseEditor.setText("");
						}
						
						rawResponseEditor.setText(buildRawResponse(response));
						hideProgress();
					}) ;
				} catch(Exception e) {
					UiUtils.runOnUiThread(() -> hideProgress()) ;
					UiUtils.handleError(e);
				}
			}) ;
		} catch(SessionExpiredException e) {
			UiUtils.runJob(new ConnectJob(connection, () -> sendRequest(), null));
		}
	}
	

	
	/**
	 * Example: " services/data/v${version}/query?q=SELECT Id " becomes
	 * "/services/data/v${version}/query?q=SELECT+Id" before the version is filled in. Text
	 * starting with "http" (which includes https) is left without the slash prefix.
	 */
	private String buildUrl(SalesforceConnection connection) {
		String resource = resourceCombo.getText().trim() ;
		resource = resource.replace(" ", "+") ;
		resource = resource.startsWith("http") ? resource : Dtils.ensurePrefix(resource, "/") ;
		return  expandUrl(connection, resource) ;
	}
	
	private void showProgress() {
		// Any earlier panel is disposed first, so repeated sends do not stack progress panels.
		UiUtils.disposeControl(progressPanel);
		progressPanel = new ProgressPanel(headerTop, "Executing...", null);
		headerTop.layout();
	}
	
	private void hideProgress() {
		UiUtils.disposeControl(progressPanel);
		headerTop.layout();
	}
	
	private String expandUrl(SalesforceConnection c, String resource) {
		// Reads the version from the connection's session, so it is called only after the
		// connection checks in sendRequest and the copy methods.
		return Dtils.replaceVars(resource, Dtils.mapOf("version", c.getSession().getVersion()));
	}
	
	/**
	 * Bytes are always decoded as UTF-8. Only content types starting with "application/json" are
	 * prettified (for example "application/json;charset=UTF-8"), and if prettifying fails the
	 * plain text is returned.
	 */
	private String formatBody(RestResponse response) {	
		String type = response.getContentType() ;
		String content = new String(response.getBody(), StandardCharsets.UTF_8);
		if(Dtils.isNotBlank(type) && type.trim().startsWith("application/json")) {
			try {
				return JsonMapper.INSTANCE.prettify(content) ;
			} catch(Exception e) {
				return content ;
			}
		} else {
			return content ;
		}
	}
	
	private String buildRawResponse(RestResponse response) {
		StringBuilder sb = new StringBuilder();
		sb.append(response.getUrl());
		// One "name: value" line per header, after the URL line; a blank line then separates them
		// from the body.
		response.getHeaders().forEach((k,v) -> sb.append("\n" + k + ": " + v));
		sb.append("\n\n");
		// The raw tab also goes through formatBody, so JSON is prettified there as well.
		if(Dtils.isNotBlank(response.getBody())) {
			sb.append(formatBody(response));
		} else {
			sb.append("");
		}
		return sb.toString();
	}


	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}


	public void setConnectionAndRequest(SalesforceConnection selectedConnection, RestRequest request) {
		this.connectionSelector.setSelectedConnection(selectedConnection);
		// A null request is replaced by a new RestRequest; refreshFields calls getMethod().name(),
		// so the request must carry a method.
		this.request = Dtils.firstNotNull(request, new RestRequest());
		refreshFields();
	}
	
	private void refreshFields() {
		methodCombo.setText(request.getMethod().name());
		// Called directly because setting the combo text in code does not fire its selection
		// listener.
		onMethodChanged() ;
		
		resourceCombo.setText(Dtils.firstNotNull(request.getUrl(), ""));
		if(requestBodyTextEditor != null) {
			// Without the default editor, the request body is not shown anywhere.
			requestBodyTextEditor.setText(request.getBody()) ;
		}
	}


	@Override
	public boolean setFocus() {
		return UiUtils.setFocusQuietly(resourceCombo);
	}
}
