/*
 * Hosts a text editor for Salesforce query scripts under a connection toolbar, and runs the
 * selected text, or the statement around the caret, against the chosen connection. executeQuery
 * and executeQueryExplain both go through getExecutableQueries. That method checks the connection,
 * gathers the text, splits it into statements, substitutes bind variables, drops duplicates and
 * validates every statement before any of them runs. Each statement is then dispatched to
 * ScriptExecutor by its detected type. The toolbar, created in createPartControl, holds the
 * selected connection, so the connection methods need the control to exist. A static field
 * remembers the last editor to take focus.
 */
package com.raldefen.realfire.ui.editor.queryeditor;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.bindvariable.BindVariableDialog;
import com.raldefen.realfire.internal.editor.bindvariable.QueryEditorInput;
import com.raldefen.realfire.internal.editor.bindvariable.QueryEditorToolBar;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.fields.SoqlBuilderDialog;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.model.BindVariable;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.EditorReference;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.FileEditorInput;

public class QueryEditor extends ExtensionBasedTextEditor implements ConnectionProvider {
	public static final String ID = "com.raldefen.realfire.ui.editor.queryeditor.QueryEditor";

	/**
	 * Set by setFocus; getLatestSoqlEditor clears it once that editor's source viewer is gone.
	 */
	private static QueryEditor latestSoqlEditor;

	/**
	 * A random id created per editor and handed to every ScriptExecutor run from it.
	 */
	private String internalId = UiUtils.randomUuid();
	private QueryEditorInput input;
	private QueryEditorToolBar toolbar;

	private FormulaService formulaService = new FormulaServiceImpl();
	
	private ConnectionPanel connContainer;

	@Override
	public SalesforceConnection getConnection() {
		return toolbar.getConnection();
	}

	@Override
	public void init(IEditorSite site, IEditorInput editorInput) throws org.eclipse.ui.PartInitException {
		// Every supported input is normalized to a QueryEditorInput. File inputs get one with a
		// null connection, so createPartControl leaves the toolbar's connection as it is.
		if (editorInput instanceof QueryEditorInput) {
			input = (QueryEditorInput) editorInput;
		} else if (editorInput instanceof FileStoreEditorInput) {
			input = new QueryEditorInput(null, 
				UiUtils.toFileStore(((FileStoreEditorInput) editorInput).getURI()));
		} else if (editorInput instanceof FileEditorInput) {
			input = new QueryEditorInput(null, 
				UiUtils.toFileStore(((FileEditorInput) editorInput).getURI()));
		} else {
			// Any other input type makes initialization fail.
			throw new SystemException("Unrecognized input format " + editorInput.getClass().getName());
		}

		RecentFiles.instance.addFile(UiUtils.toLocalFile(input.getURI()));

		super.init(site, input);

		setTitleImage(UIResources.getImage("soql_script.png"));
	}

	@Override
	public void createPartControl(Composite parent) {
		WorkbenchPage w = (WorkbenchPage)  UiUtils.getActivePage();
		
		IEditorReference[] parts = UiUtils.getActivePage().getEditorReferences();
		if (parts.length > 0) {
			EditorReference er = (EditorReference) parts[0];
			PartSite site = er.getSite();
			
			System.out.println(site);
		}

		parent.setLayout(UiUtils.createGridLayout(1, 0, 0));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		connContainer = new ConnectionPanel(parent, null);

		// The sash sits inside the connection panel, so the panel frames both the toolbar and the
		// text editor.
		SashForm sash = new SashForm(connContainer, SWT.VERTICAL | SWT.SMOOTH);

		sash.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		sash.setSashWidth(1);
		
		Composite upper = new Composite(sash, 0);
		upper.setLayout(UiUtils.createGridLayout(1, 0, 0));
		upper.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		toolbar = new QueryEditorToolBar(upper, this);
		toolbar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		// Keeps the panel's connection in step with whatever the toolbar selects later.
		toolbar.addConnectionListener(conn -> connContainer.setConnection(conn));

		// A connection carried by the input overrides the toolbar's initial choice. The panel is
		// then synced once directly, because the listener only covers later changes.
		if (input.getConnection() != null) {
			toolbar.setConnection(input.getConnection());
		}
		
		connContainer.setConnection(toolbar.getConnection());
		
		Composite editorComp = new Composite(upper, 0);
		editorComp.setLayout(new FillLayout());
		editorComp.setLayoutData(UiUtils.createFillGridData());

		// The base text editor builds its viewer inside editorComp, below the toolbar.
		super.createPartControl(editorComp);
	}

	/**
	 * Returns false when nothing is runnable, or when a statement of unsupported type is reached;
	 * statements before that one have already run. The lambda lets a later connect-and-refresh
	 * rerun the whole request with the same directExec flag.
	 */
	public boolean executeQuery(boolean directExec) {
		List<String> scripts = getExecutableQueries(() -> executeQuery(directExec));
		if (scripts.isEmpty())
			return false;

		for (String query : scripts) {
			// The type is detected per statement, so one script can mix SOSL, SOQL and DML
			// statements.
			ScriptType scriptType = ScriptExecutor.detectScriptType(query);
			
			if (scriptType.isSosl()) {
				executeSosl(query);
			} else if (scriptType.isSoql()) {
				executeSoql(query, directExec);
			} else if (scriptType.isDelete() || scriptType.isUpdate() 
					|| scriptType.isPurge() || scriptType.isUndelete()) {
				ScriptExecutor.showDmlExecutions(getConfirmedConnection(), query);
			} else {
				UiUtils.showError("Query type not supported", scriptType + " statements are not supported yet!");
				return false;
			}
		}
		
		return true;
	}

	private void executeSoql(String query, boolean directExec) {
		ScriptExecutor.runSoql(null, 
			getConfirmedConnection(), query, Preferences.getSoqlQueryOptions().setExecuteDirect(directExec), internalId);
	}

	private void executeSosl(String query) {
		ScriptExecutor.showSoslResults(getConfirmedConnection(), query, internalId);
	}

	/**
	 * Returns an empty list whenever execution must stop, after telling the user why through
	 * status text or an error dialog.
	 */
	private List<String> getExecutableQueries(Runnable execCmd) {
		List<String> scripts = new ArrayList<>();

		SalesforceConnection conn = getConfirmedConnection();
		if (conn == null)
			return scripts;

		// ensureConnected gets one attempt; if the connection is still down, there is nothing to
		// run.
		conn.ensureConnected();
		
		if (! conn.isConnected())
			return scripts;

		if (! conn.isConnected()) {
			ExplorerView view = ExplorerView.getDefault();
			view.getDataProvider().connectAndRefresh(conn, execCmd);
			return scripts;
		} 

		String strScripts = getQueryToExecute();
		if (StringUtils.isEmpty(strScripts)) {
			toolbar.setStatusText("Please enter or select a query to execute");
			setFocusToText();
			return scripts;
		}

		List<String> queries = ScriptExecutor.splitScripts(strScripts);
		if (queries.isEmpty()) {
			toolbar.setStatusText("Please enter or select a valid query to execute");
			setFocusToText();
			return scripts;
		}

		// A statement whose bind-variable dialog is cancelled comes back null and is filtered out,
		// while the other statements still run.
		if (Preferences.getSoqlQueryOptions().isBindVars()) {
			queries = queries.stream()
				.map(q -> processBindVariables(q))
				.filter(q -> q != null)
				.collect(Collectors.toList());
		}

		toolbar.setTooltipText("");

		// Duplicates are removed after substitution. For example, two identical lines "select Id
		// from Account" run once.
		queries = dedupeQueries(queries);

		// Validation covers the whole batch before anything runs: one Apex statement, or one
		// DELETE or UPDATE that fails to convert, rejects all of them.
		for (String script : queries) {
			ScriptType scriptType = ScriptExecutor.detectScriptType(script);

			if (scriptType.isApex()) {
				UiUtils.showError("Invalid soql statement", "Invalid soql statement [" + script + " ]");
				return scripts;
			} else if (scriptType.isDelete()) {
				try {
					// throws if the statement is invalid
					SfSqlUtils.convertDeleteToSoqlStmt(script);
				} catch (Throwable e) {
					UiUtils.showError("Invalid delete statement", 
						"Invalid delete statement [" + script + "]. Error [" + e.getMessage() + "]");
					return scripts;
				}
			} else if (scriptType.isUpdate()) {
				try {
					// Expressions met during conversion are checked by the formula service; any
					// exception rejects the statement.
					SfSqlUtils.convertUpdateToSoqlStmt(script, expr -> formulaService.validate(expr));
				} catch (Throwable e) {
					UiUtils.showError("Invalid update statement", 
						"Invalid update statement [" + script + "]. Error [" + e.getMessage() + "]");
					return scripts;
				}
			}
		}

		return queries;
	}

	/**
	 * Uses the selection if there is one. Otherwise it takes the caret line and extends up and
	 * down to a blank line or a semicolon.
	 */
	private String getQueryToExecute() {
		String strScripts = getSelectedText();

		if (StringUtils.isEmpty(strScripts)) {
			StyledText textWidget = getSourceViewer().getTextWidget();
			
			int line = textWidget.getLineAtOffset(textWidget.getCaretOffset());
			List<String> l = new ArrayList<>();
			String str = textWidget.getLine(line);
			l.add(str);

			// Walking upward, a line containing ';' contributes only the text after its last
			// semicolon and stops the walk. Example: with lines "select a from b;", "select Id",
			// "from Account" and the caret on the third, the result is an empty line followed by
			// "select Id" and "from Account".
			for (int i = line - 1; i >= 0; i--) {
				str = textWidget.getLine(i);
				if (Dtils.isBlank(str))
					break;
				
				if (str.contains(";")) {
					str = StringUtils.substringAfterLast(str, ";");
					l.add(0, str);
					break;
				} else {
					l.add(0, str);
				}
			}

			// Walking downward, a line with ';' contributes only the text before its first
			// semicolon and ends the statement. The caret line itself is kept whole.
			for (int i = line + 1; i < textWidget.getLineCount(); i++) {
				str = textWidget.getLine(i);
				if (Dtils.isBlank(str))
					break;
				
				if (str.contains(";")) {
					str = StringUtils.substringBefore(str, ";");
					l.add(str);
					break;
				} else {
					l.add(str);
				}
			}

			strScripts = Dtils.join(l, "\n");
		}
		return strScripts;
	}

	/**
	 * Keeps the first occurrence of each exact string, in order; strings differing only in
	 * whitespace or case are kept as distinct.
	 */
	private List<String> dedupeQueries(List<String> soqls) {
		Map<String, String> map = new HashMap<>();
		
		return soqls.stream()
			.filter(soql -> {
				if (map.containsKey(soql))
					return false;
				
				map.put(soql, "");
				return true;
			})
			.collect(Collectors.toList());
	}

	/**
	 * Null means no connection is selected, and the status bar asks the user to pick or add one.
	 */
	private SalesforceConnection getConfirmedConnection() {
		// Get selected connection 
		SalesforceConnection conn =	toolbar.getConnection();
		if (conn == null) {
			toolbar.setStatusText("Please select a connection to execute the query. If there are no connections listed, try adding a new connection using 'New Connection' command.");
			return null;
		}
		
		return conn;
	}

	/**
	 * Every colon starts a variable that runs to the first character that cannot be in a name
	 * (letter, digit or underscore) or the end of the text. Example: "where Name = :n and Id in
	 * (:i)" yields ":n" and ":i". Each name is then replaced everywhere by its value.
	 */
	private String processBindVariables(String query) {
		// Text with no colon skips the dialog entirely.
		if (! query.contains(":")) {
			return query;
		}

		List<BindVariable> bindVars = new ArrayList<>();
		// A colon followed directly by a non-name character yields a bare ":". A name used twice,
		// as in ":n or :n", is listed twice.
		for (int p = query.indexOf(":"); p >= 0 && p < query.length(); p = query.indexOf(":", p + 1)) {
			int pos = p + 1;
			while (pos < query.length() && (Character.isLetterOrDigit(query.charAt(pos)) || query.charAt(pos) == '_')) {
				pos++;
			}
			bindVars.add(new BindVariable(query.substring(p, pos)));
		}

		BindVariableDialog dlg = new BindVariableDialog(UiUtils.getModalShell(), bindVars);

		// Cancel returns null, so the caller drops this statement.
		if (dlg.open() == IDialogConstants.CANCEL_ID) {
			return null;
		}
		
		// Values are inserted literally: quoteReplacement stops a '$' or '\' in a value from being
		// read as a group reference.
		for (BindVariable variable : dlg.getVariables()) {
			// A name is replaced only where it ends by the scanner's rule, so :rev is not replaced inside :revMax.
			query = query.replaceAll(Pattern.quote(variable.getName()) + "(?![\\p{javaLetterOrDigit}_])", Matcher.quoteReplacement(variable.getValue()));
		}

		return query;
	}

	public QueryEditorInput getInput() {
		return input;
	}

	public String getSelectedText() {
		return getSourceViewer().getTextWidget().getSelectionText();
	}

	public String getText() {
		return getSourceViewer().getTextWidget().getText();
	}

	public static QueryEditor getLatestSoqlEditor() {
		if (latestSoqlEditor != null && latestSoqlEditor.getSourceViewer() == null) {
			// editor part is disposed. So remove it
			QueryEditor.latestSoqlEditor = null;
		}
		
		return QueryEditor.latestSoqlEditor;
	}

	@Override
	public void setFocus() {
		// Taking focus makes this the editor that getLatestSoqlEditor returns.
		QueryEditor.latestSoqlEditor = this;
		
		super.setFocus();
	}

	public void setFocusToText() {
		getSourceViewer().getTextWidget().setFocus();
	}

	
	private StyledText getTextWidget() {
		return getSourceViewer().getTextWidget();
	}
	public void insertOrHighlightSoql(String snippet) {
		UiUtils.insertOrSelectSnippet(getTextWidget(), snippet);
		// Programmatic insertion fires a dirty notification so the workbench refreshes the save
		// state.
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}
	
	/**
	 * If the connection is not connected yet, the explorer connects it and then calls
	 * buildNewQuery again.
	 */
	public void buildNewQuery() {
		SalesforceConnection activeConnection = getConfirmedConnection();
		if (activeConnection == null)
			return;

		if (! activeConnection.isConnected()) {
			ExplorerView view = ExplorerView.getDefault();
			view.getDataProvider().connectAndRefresh(activeConnection, () -> buildNewQuery());
			return;
		}

		SalesforceConnection conn = toolbar.getConnection();
		if (conn == null) {
			toolbar.setStatusText("Please select or add connection and try again");
			return;
		}

		SoqlBuilderDialog dlg = new SoqlBuilderDialog(UiUtils.getModalShell(), conn, null, true);
		int status = dlg.open();
		// Only a status of 0, the JFace OK return code, inserts the built query.
		if (UiUtils.isZero(status)) {
			insertOrHighlightSoql(dlg.getSoql());
		}
	}

	public void openExecutionHistory() {
		// Opens the history view through its command, then filters it to SOQL entries.
		UiUtils.executeCommand("com.raldefen.realfire.ui.command.ShowExecutionHistory", (Event) null);
		ExecutionHistoryView.setExecutionHistoryFilter("Soql");
	}
	
	/**
	 * Gathers and validates statements as executeQuery does, but sends each one for explanation
	 * whatever its type.
	 */
	public boolean executeQueryExplain() {
		List<String> scripts = getExecutableQueries(() -> executeQueryExplain());
		if (scripts.isEmpty())
			return false;

		for (String query : scripts) {
			ScriptExecutor.explainSoql(getConfirmedConnection(), query, internalId);
		}
		
		return true;
	}
	
	protected void doSetInput(IEditorInput input) throws org.eclipse.core.runtime.CoreException {
		super.doSetInput(input);
		
		// File-store inputs are added to recent files each time the input is set or replaced.
		if (input instanceof FileStoreEditorInput)
			RecentFiles.instance.addUri(((FileStoreEditorInput) input).getURI());
	}
	
	public void setConnection(SalesforceConnection conn) {
		toolbar.setConnection(conn);
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		// The custom actions come first, followed by the base editor's menu entries.
		menu.add(UiUtils.createAction("Execute", "execute.gif", () -> executeQuery(false)));

		MenuBuilder builder2 = new MenuBuilder("Execute Other", "execute.gif");
		builder2.addAction(UiUtils.createAction("Execute Direct", () -> executeQuery(true)));
		builder2.addAction(UiUtils.createAction("Explain Soql", () -> executeQueryExplain()));
		menu.add(builder2.getManager());

		menu.add(new Separator());
		
		menu.add(UiUtils.createAction("Build Soql", "add_to_buildpath.gif", () -> buildNewQuery()));

		super.editorContextMenuAboutToShow(menu);
	}
}
