/*
 * Modal dialog for editing a RestRequest's method, path, query parameters, headers and JSON body,
 * with the edits written back into the same RestRequest object when OK is pressed.
 * createDialogArea builds the widgets and then calls populateFields, which splits the request URL
 * at the first '?' into the path field and a case-insensitive map of decoded parameters. On OK,
 * applyToRequest reads every widget back and rebuilds the URL with buildUrl before the base class
 * closes the dialog; the Cancel path runs no write-back. Callers read the result through
 * getRequest, which returns the very instance given to the constructor.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.internal.restexp.model.RestRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RequestEditorDialog extends BaseDialog {

	/**
	 * DTO holding request details
	 */
	private RestRequest request ;
	/**
	 * Widget fields stay null until createDialogArea runs, so populateFields and applyToRequest
	 * depend on it having built them first.
	 */
	private MethodCombo methodCombo;
	private Text pathText;
	private TMSourceViewer bodyEditor;
	private KeyValueEditor paramsTable;
	private KeyValueEditor headersTable;
	
	/**
	 * The request is kept by reference and edited in place on OK. populateFields calls
	 * getMethod().name(), so the request must carry a non-null method before the dialog area is
	 * built.
	 */
	public RequestEditorDialog(Shell shell, RestRequest request) {
		super(shell, "RestRequestEditorDialog", true);
		this.request = request ;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
	
		setTitle("Http Request Editor");
		Composite container = (Composite) super.createDialogArea(parent);
		
		Composite composite = new Composite(container, SWT.NONE);
		// Two columns: headers and params sit side by side, while the top bar and the body group
		// each span both columns.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite composite_1 = new Composite(composite, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		// Four columns hold the method label, method combo, path label and path text.
		composite_1.setLayout(UiUtils.createGridLayout(4, 0, 5));
		
		Label lblMethod = new Label(composite_1, SWT.NONE);
		lblMethod.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMethod.setText("Method");
		
		methodCombo = new MethodCombo(composite_1);
		
		Label lblPath = new Label(composite_1, SWT.NONE);
		lblPath.setText("Path");
		
		pathText = new Text(composite_1, SWT.BORDER);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		pathText.setFont(UiUtils.getDialogFont());
		
		Group grpHeaders = new Group(composite, SWT.NONE);
		grpHeaders.setText("Headers");
		grpHeaders.setLayout(UiUtils.createGridLayout(1, 0, 5));
		grpHeaders.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Only the headers editor gets a list of names as its third argument; the params editor
		// passes null.
		headersTable = new KeyValueEditor(grpHeaders, "http-headers", Dtils.listOf("Content-Type", "Accept", "Authorization"), null);
		headersTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Group grpParameters = new Group(composite, SWT.NONE);
		grpParameters.setLayout(UiUtils.createGridLayout(1, 0, 5));
		grpParameters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpParameters.setText("Params");
		paramsTable = new KeyValueEditor(grpParameters, "http-params", null, null);
		paramsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Group grpBody = new Group(composite, SWT.NONE);
		grpBody.setText("Body");
		grpBody.setLayout(UiUtils.createGridLayout(1, 0, 5));
		grpBody.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		bodyEditor = new TMSourceViewer(grpBody, false, false, SourceLanguage.json) ;
		
		// Runs last, because it writes into every widget created above.
		populateFields();
		
		return container;
	}

	private void populateFields() {
		// With a blank URL, the path field and params table are left untouched.
		if(Dtils.isNotBlank(this.request.getUrl())) {
			// Example: "/services/data/v${version}/query?q=SELECT+Id" puts
			// "/services/data/v${version}/query" in the path field; a URL without '?' goes in
			// whole.
			pathText.setText(StringUtils.substringBefore(this.request.getUrl(), "?"));
			// With no '?', this is "", which splits to one empty entry that the length check
			// skips.
			String params = StringUtils.substringAfter(this.request.getUrl(), "?");
			String[] paramList = params.split("&");
			// Keys are case-insensitive, so "Q" and "q" collapse into one entry and the later pair
			// wins.
			Map<String, Object> map = Dtils.newMapIgnoreCase() ;
			
			for(String paramStr : paramList) {
				try {
					// Java's split drops trailing empty strings, so "flag" and "a=" both give one
					// element and are skipped. The value is taken after the first '=' only, so
					// "q=a=b" keeps "a=b" rather than "a".
					String[] nameValue = paramStr.split("=");
					if(nameValue.length >= 2)
						map.put(nameValue[0], Dtils.urlDecode(StringUtils.substringAfter(paramStr, "=")));
				} catch(Exception e) {
					// A pair that fails to decode is printed and skipped; the remaining pairs
					// still load.
					e.printStackTrace();
				}
			}
			paramsTable.setValues(map);
		}
		// Method, headers and body are filled even when the URL is blank.
		methodCombo.setText(this.request.getMethod().name());
		headersTable.setValues(this.request.getHeaders());
		// A null body shows as an empty editor.
		bodyEditor.setText(Dtils.emptyIfNull(this.request.getBody()));
	}

	

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter confirms the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Opening size, in pixels, of 800 wide by 500 high.
		return new Point(800, 500);
	}
	
	@Override
	protected void okPressed() {
		// Must run before super.okPressed, which closes the dialog and disposes the widgets read
		// here.
		applyToRequest();
		super.okPressed();
	}


	private void applyToRequest() {
		// valueOf throws IllegalArgumentException unless the combo text exactly matches an
		// HttpMethod constant name; since the method is set first, a failure here leaves the
		// request unchanged.
		request.setMethod(HttpMethod.valueOf(methodCombo.getText()));
		request.setUrl(buildUrl());
		request.setHeaders(headersTable.getValues());
		request.setBody(bodyEditor.getText());
	}


	/**
	 * Example: path "/query" with params {q: "SELECT Id"} gives "/query?q=" followed by the
	 * URL-encoded value. A blank path with params gives a string starting with "?".
	 */
	private String buildUrl() {
		StringBuilder sb = new StringBuilder() ;
		if(Dtils.isNotBlank(pathText.getText())) {
			sb.append(pathText.getText());
		}
		List<String> params = new ArrayList<>();
		Map<String, Object> paramsMap = paramsTable.getValues() ;
		String key ;
		// Order follows the map's iteration order. Blank keys are dropped, and only values are
		// encoded, never keys.
		for(Iterator<String> iter = paramsMap.keySet().iterator(); iter.hasNext();) {
			key = iter.next() ;
			
			if(Dtils.isNotBlank(key)) 
				params.add(key + "=" + Dtils.urlEncode(TypeUtils.toString(paramsMap.get(key)))) ;
		}
		
		if(!params.isEmpty()) {
			sb.append("?").append(params.stream().collect(Collectors.joining("&")));
		}
		// The trim removes whitespace only at the two ends of the assembled string.
		return sb.toString().trim();
	}

	/**
	 * The same object passed to the constructor; it holds edits only if OK was pressed.
	 */
	public RestRequest getRequest() {
		return this.request;
	}
}
