/*
 * Routes user script text to the matching execution path and workbench part. executeScript
 * classifies text by its leading keyword through detectScriptType. It then sends Apex to a
 * background job whose result or error is written to a shared console, REST text to a reused
 * RestExplorer editor, and query text, split into statements by the sfsql parser, to SOQL or SOSL
 * result views. Result views are found by id and reused when they report isReusable for the
 * requested title; otherwise a new one is shown, after a LicenseGuard limit check for SOQL and
 * SOSL. Helpers build all-field selects, escape values and open scripts in query or Apex editors.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.model.ExecuteApexContext;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.ConnectJob;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.debuglogs.DebugLogParser;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditor;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditorInput;
import com.raldefen.realfire.ui.editor.apexeditor.ApexExecutorJob;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.editor.restexp.RestExplorer;
import com.raldefen.realfire.ui.editor.restexp.RestExplorerInput;
import com.raldefen.realfire.ui.handler.RfeExecutionEvent;
import com.raldefen.realfire.ui.handler.ShowApexEditorHandler;
import com.raldefen.realfire.ui.handler.ShowQueryEditorHandler;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.soqlexplainresult.SoqlExplainView;
import com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView;
import com.raldefen.realfire.ui.view.soslresult.SoslResultsView;
import com.raldefen.realfire.ui.view.sqlresult.SqlResultsView;
import com.raldefen.sfsql.sfsql.DeleteStatement;
import com.raldefen.sfsql.sfsql.PurgeStatement;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.UndeleteStatement;
import com.raldefen.sfsql.sfsql.UpdateStatement;
import com.raldefen.sfsql.utils.ParsedState;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dmljobs.DmlJobManager;
import com.raldefen.realfire.internal.fieldgroup.FieldGroupManager;
import com.raldefen.realfire.internal.license.check.LicenseGuard;

public class ScriptExecutor {

    /**
     * Name of the console that printExecutionLog gets or creates, so each Apex run is appended to
     * the same console.
     */
    private static String consoleTitle = "Execute Apex";

    /**
     * One parser instance shared by every printExecutionLog call; it extracts the user debug
     * output from a debug log's file.
     */
    private static DebugLogParser debugLogReader = new DebugLogParser();

    /**
     * Opens a 'new record creation' view.
     */
    public static void openNewRecordsView(SalesforceConnection connection, String objectName) {
        // The license check is made before the results view is opened.
        LicenseGuard.instance.requireSoqlEditing();
        SoqlResultsView resultsView = openSoqlResultsView();
        // Passes null for the records, where queryCreatableRecords passes queried records to the
        // same new-records mode.
        resultsView.setNewInputNewRecordsMode(connection, objectName, null);
    }

    /**
     * Each call asks for SoqlResultsView.getNewSecondaryId() as the secondary id, with
     * VIEW_ACTIVATE bringing the part to front. A PartInitException is rethrown as an unchecked
     * RuntimeException, so callers need no throws clause.
     */
    private static SoqlResultsView openSoqlResultsView() {
        try {
            return (SoqlResultsView) UiUtils.getActivePage().showView("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView",
                    SoqlResultsView.getNewSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
        }
        catch (PartInitException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only text that ExecutionHistoryItem classifies as SOQL is explained; anything else returns
     * with no effect. The ExecutionHistoryItem is built only for its type detection and is not
     * added to ExecutionHistoryService here. An existing reusable explain view is preferred;
     * otherwise one is shown under SoqlExplainView.getSecondaryId().
     */
    public static void explainSoql(SalesforceConnection connection, String soql, String title) {
        if (new ExecutionHistoryItem(connection.getName(), soql).getType().isSoql()) {
            SoqlExplainView explainView = null;
            Optional<IViewReference> view = findSoqlExplainView();
            if (view.isPresent()) {
                // getView(true) restores the part if needed; the finder has already kept only
                // references whose view was instantiated.
                explainView = (SoqlExplainView) view.get().getView(true);
            }
            else {
                try {
                    explainView = (SoqlExplainView) UiUtils.getActivePage()
                            .showView("com.raldefen.ui.view.soqlexplain.SoqlExplainView", SoqlExplainView.getSecondaryId(),
                                    IWorkbenchPage.VIEW_ACTIVATE);
                }
                catch (PartInitException e) {
                    throw new SystemException(e);
                }
            }
            // Same activate, then input, then focus order as the SOSL, SQL and SOQL result paths
            // below.
            UiUtils.getActivePage().activate(explainView);
            explainView.setNewInput(connection, soql);
            explainView.setFocus();
        }
    }

    /**
     * Returns the first existing explain view that reports itself reusable. References whose part
     * is not yet created are skipped, because isReusableExplainView reads them with
     * getView(false).
     */
    private static Optional<IViewReference> findSoqlExplainView() {
        return UiUtils.findViewReferences("com.raldefen.ui.view.soqlexplain.SoqlExplainView").stream()
                .filter(v -> isReusableExplainView(v)).findFirst();
    }

    /**
     * Checks if there is available soql explain results view and reuses it.
     */
    private static boolean isReusableExplainView(IViewReference reference) {
        // getView(false) does not create a view that has not been instantiated, so such references
        // yield null and count as not reusable.
        SoqlExplainView view = ((SoqlExplainView) reference.getView(false));
        return view != null ? view.isReusable() : false;
    }

    public static void showSoslResults(SalesforceConnection connection, String soql, String title) {
        // The SOSL text is recorded in execution history before any view work, so it is kept even
        // if opening the view fails.
        ExecutionHistoryService.instance.addExecution(connection.getName(), soql);

        SoslResultsView s = null;
        Optional<IViewReference> view = findSoslResultsView(title);
        if (view.isPresent()) {
            s = (SoslResultsView) view.get().getView(true);
        }
        else {
            // The SOSL view limit is checked only when a new view must be created; reusing an
            // existing view needs no check.
            LicenseGuard.instance.requireSoslResultsViewsWithinLimit();
            try {
                s = (SoslResultsView) UiUtils.getActivePage()
                        .showView("com.raldefen.realfire.ui.view.soslresult.SoslResultsView", SoslResultsView.getSecondaryId(),
                                IWorkbenchPage.VIEW_ACTIVATE);
            }
            catch (PartInitException e) {
                throw new SystemException(e);
            }

        }

        UiUtils.getActivePage().activate(s);
        s.setNewInput(connection, soql, title);
        s.setFocus();
    }

    /**
     * The soql text is passed to SqlResultsView.execute under the fixed label "Metadata DB
     * Results". The title only selects which existing view may be reused. Nothing is recorded in
     * execution history on this path.
     */
    public static void showSqlResults(String soql, String title) {
        LicenseGuard.instance.requireSchemaDb();

        Optional<IViewReference> view = findSqlResultsView(title);

        SqlResultsView s = null;
        if (view.isPresent()) {
            s = (SqlResultsView) view.get().getView(true);
        }
        else {
            try {
                // A null secondary id asks the workbench for the primary SqlResultsView, which it
                // brings up if it is already open instead of creating another.
                s = (SqlResultsView) UiUtils.getActivePage().showView("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView", null,
                        IWorkbenchPage.VIEW_ACTIVATE);
            }
            catch (PartInitException e) {
                throw new SystemException(e);
            }

        }

        UiUtils.getActivePage().activate(s);
        s.execute("Metadata DB Results", soql);
        s.setFocus();
    }

    public static void showDmlExecutions(SalesforceConnection connection, String soql) {
        // Shows the DML executions view first, wrapped in Dtils.runQuietly, then hands the
        // statement text to DmlJobManager for execution on this connection.
        Dtils.runQuietly(() -> UiUtils.getActivePage().showView("com.raldefen.realfire.ui.view.dml.DmlExecutionsView"));
        DmlJobManager.instance.executeSql(connection, soql);
    }

    /**
     * Builds a select over every field of the object, with names sorted by
     * Dtils.compareStringsIgnoreCase. For an object Obj with fields Name and Id and ids a and b,
     * the text is "select Id, Name from  Obj where id in " followed by UiUtils.joinQuoted of the
     * ids.
     */
    public static String buildSelectByIds(SobjectDetails details, List<String> ids) {
        StringBuilder soql = new StringBuilder();
        soql.append("select ");
        String fields = details.getFields().stream().map(SobjectField::getName).sorted(Dtils::compareStringsIgnoreCase)
                .collect(Collectors.joining(", "));
        soql.append(fields).append(" from  ").append(details.getName());
        soql.append(" where id in ").append(UiUtils.joinQuoted(ids));
        return soql.toString();
    }

    /**
     * Uses the same sorted all-field select list as buildSelectByIds. The where text is appended
     * verbatim after " where ", so it must already be a complete condition.
     */
    public static String buildSelectWhere(SobjectDetails details, String where) {
        StringBuilder soql = new StringBuilder();
        soql.append("select ");
        String fields = details.getFields().stream().map(SobjectField::getName).sorted(Dtils::compareStringsIgnoreCase)
                .collect(Collectors.joining(", "));
        soql.append(fields).append(" from  ").append(details.getName());
        soql.append(" where ").append(where);
        return soql.toString();
    }

    /**
     * fromRfeEditor, options and title pass straight through to the results view; title also
     * decides which existing view may be reused.
     */
    public static void runSoql(String fromRfeEditor, SalesforceConnection connection, String soql,
            SoqlQueryOptions options, String title) {
        // If ensureConnected still leaves the connection disconnected, the query is dropped
        // silently, before anything is recorded in history.
        connection.ensureConnected();
        if (!connection.isConnected()) {
            return;
        }

        ExecutionHistoryService.instance.addExecution(connection.getName(), soql);

        Optional<IViewReference> view = findSoqlResultsView(title);

        SoqlResultsView s = null;
        if (view.isPresent()) {
            s = (SoqlResultsView) view.get().getView(true);
        }

        // s stays null when no reusable view is found, and also when the found reference returns
        // null from getView(true). In both cases a new view is opened after the SOQL view limit
        // check.
        if (s == null) {

            // check license
            LicenseGuard.instance.requireSoqlResultsViewsWithinLimit();
            s = openSoqlResultsView();
        }

        UiUtils.getActivePage().activate(s);
        // Queries started here always use SoqlQueryState.default_batchsize; callers cannot choose
        // the batch size.
        s.setNewInput(fromRfeEditor, connection, soql, SoqlQueryState.default_batchsize, options,
                title);
        s.setFocus();
    }

    /**
     * Each of the three finders returns the first view of its id whose isReusable(title) is true,
     * or an empty Optional.
     */
    private static Optional<IViewReference> findSoqlResultsView(String title) {
        return UiUtils.findViewReferences("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView").stream().filter(v -> isReusableSoqlView(v, title))
                .findFirst();
    }

    private static Optional<IViewReference> findSoslResultsView(String title) {
        return UiUtils.findViewReferences("com.raldefen.realfire.ui.view.soslresult.SoslResultsView").stream().filter(v -> isReusableSoslView(v, title))
                .findFirst();
    }

    private static Optional<IViewReference> findSqlResultsView(String title) {
        return UiUtils.findViewReferences("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView").stream().filter(v -> isReusableSqlView(v, title))
                .findFirst();
    }

    /**
     * Checks if the referenced sosl results view can be reused for the given title.
     */
    private static boolean isReusableSoslView(IViewReference reference, String title) {
        // As with the explain view, a reference whose part has not been created yields null and is
        // never reused. The same holds for the SQL and SOQL checks below.
        SoslResultsView view = ((SoslResultsView) reference.getView(false));
        return view != null ? view.isReusable(title) : false;
    }

    /**
     * Checks if the referenced sql results view can be reused for the given title.
     */
    private static boolean isReusableSqlView(IViewReference reference, String title) {
        SqlResultsView view = ((SqlResultsView) reference.getView(false));
        return view != null ? view.isReusable(title) : false;
    }

    /**
     * Checks if the referenced soql results view can be reused for the given title.
     */
    private static boolean isReusableSoqlView(IViewReference reference, String title) {
        SoqlResultsView view = ((SoqlResultsView) reference.getView(false));
        return view != null ? view.isReusable(title) : false;
    }

    /**
     * Queries the given ids over only the creatable fields of fromObject and opens a new results
     * view in new-records mode holding those records. Any exception from the metadata lookup, the
     * query or opening the view goes to UiUtils.handleError instead of propagating.
     */
    public static void queryCreatableRecords(SalesforceConnection connection, String fromObject,
            List<String> ids) {
        try {
            StringBuilder soql = new StringBuilder();
            soql.append("select ");
            SobjectDetails details = connection.getCachedObjectDetails(fromObject);
            String fields = details.getCreatableFields().stream().map(SobjectField::getName)
                    .sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining(", "));
            soql.append(fields).append(" from ").append(fromObject);
            // Ids are quoted here directly rather than with UiUtils.joinQuoted: ids a and b become
            // ('a', 'b'), and an empty list yields ('').
            soql.append(" where id in ").append("('")
                    .append(ids.stream().collect(Collectors.joining("', '")))
                    .append("')");

            SoqlQueryState queryState = new SoqlQueryState(connection, soql.toString());
            // The query runs with a NullProgressMonitor, so no progress is reported for it; the
            // returned state replaces the initial one and supplies the records.
            queryState = connection.queryAllSoqlState(queryState, new NullProgressMonitor());
            SoqlResultsView resultsView = openSoqlResultsView();
            resultsView.setNewInputNewRecordsMode(connection, fromObject,
                    queryState.getRecords());

        }
        catch (Exception e) {
            UiUtils.handleError(e);
        }
    }

    /**
     * Classifies text by its first keyword after lowercasing and comment stripping, so case does
     * not matter. For example, "  SELECT Id FROM X" gives soql and text starting with "{" gives
     * rest. Anything unmatched, including empty text, falls back to apex. The match is a plain
     * prefix with no word boundary, so text starting "updateRecords();" counts as update.
     */
    public static ScriptType detectScriptType(String text) {
        ScriptType scriptType = null;
        // text is lowercased before stripping and then reassigned, so every prefix check below
        // compares lowercase keywords.
        text = stripComments(text.toLowerCase());
        if (text.trim().startsWith("select")) {
            scriptType = ScriptType.soql;
        }
        else if (text.trim().startsWith("find")) {
            scriptType = ScriptType.sosl;
        }
        else if (text.trim().startsWith("insert")) {
            scriptType = ScriptType.insert;
        }
        else if (text.trim().startsWith("update")) {
            scriptType = ScriptType.update;
        }
        else if (text.trim().startsWith("delete")) {
            scriptType = ScriptType.delete;
        }
        else if (text.trim().startsWith("undelete")) {
            scriptType = ScriptType.undelete;
        }
        else if (text.trim().startsWith("purge")) {
            scriptType = ScriptType.purge;
        }
        else if (text.trim().startsWith("{")) {
            scriptType = ScriptType.rest;
        }
        else {
            scriptType = ScriptType.apex;
        }

        return scriptType;
    }

    /**
     * Splits on semicolons that are followed by an even number of double quotes up to the end,
     * that is, semicolons outside double-quoted strings. Only double quotes are tracked by the
     * lookahead. Limit -1 keeps trailing empty pieces, which the blank filter then drops. For
     * example, "select a from b; select c from d;" gives two trimmed statements.
     */
    public static List<String> splitScripts(String multipleScripts) {
        return Arrays.asList(stripComments(multipleScripts).split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1)).stream()
                .map(s -> s.trim())
                .filter(s -> StringUtils.isNotBlank(s))
                .collect(Collectors.toList());
    }

    /**
     * The first alternative matches // only at the very start of the text, because ^ is used
     * without the MULTILINE flag; the second alternative targets block comments.
     */
    private static String stripComments(String code) {
        return code.replaceAll("^//.*|/\\*((.|\\n)(?!=*/))+\\*/", "");
    }

    /**
     * When disconnected, a ConnectJob is scheduled with a callback that re-enters executeScript
     * with the same arguments, and this call returns at once, so the script runs later rather than
     * before return.
     */
    public static void executeScript(String fromRfeEditor, SalesforceConnection connection, String script) {
        if (!connection.isConnected()) {
            UiUtils.runJob(new ConnectJob(connection, () -> executeScript(fromRfeEditor, connection, script), null));
            return;
        }

        ScriptType scriptType = detectScriptType(script);
        if (scriptType.isApex()) {
            executeApex(connection, script);
        }
        else if (scriptType.isRest()) {
            openRestExplorer(connection, script, true);
        }
        else if (scriptType.isMetadataRetrieve()) {
            retrieveMetadata(connection, script, true);
        }
        else if (scriptType.isSosl() || scriptType.isSoql()) {
            // The whole text is parsed by the sfsql parser, and each statement is serialized back
            // and reclassified. A script with several queries is therefore shown statement by
            // statement, with a null title. Statements that are neither SOSL nor SOQL are ignored
            // in this loop.
            ParsedState parsed = SfSqlUtils.parseToModel(script);
            parsed.getModel().getStatements().forEach(s -> {
                String scriptText = SfSqlUtils.serialize(s);
                ScriptType scriptType2 = detectScriptType(scriptText);
                if (scriptType2.isSosl()) {
                    showSoslResults(connection, scriptText, null);
                }
                else if (scriptType2.isSoql()) {
                    runSoql(fromRfeEditor, connection, scriptText, new SoqlQueryOptions(), null);
                }
            });
        }
        else {
            throw new BusinessException("Execution of script type " + scriptType + " is not supported");
        }
    }

    private static void retrieveMetadata(SalesforceConnection connection, String script, boolean b) {

    }

    /**
     * Records the code in history, then runs it in an ApexExecutorJob with the default debug log
     * levels from Preferences. printApexResult and handleApexError are the job's callbacks, so
     * console output comes from them and not from this method.
     */
    private static void executeApex(SalesforceConnection connection, String apexCode) {
        ExecutionHistoryService.instance.addExecution(connection.getName(), apexCode);
        ApexExecutorJob apexExecutorJob = new ApexExecutorJob(connection, ScriptExecutor::printApexResult,
                ScriptExecutor::handleApexError, apexCode, Preferences.getDefaultDebugLogLevels());

        UiUtils.runJob(apexExecutorJob);
    }

    /**
     * User cancellation is dropped silently. Any other error is printed with the exception
     * message, or toString when the message is null, and with no debug log.
     */
    private static void handleApexError(ExecuteApexContext apexContext, Throwable e) {
        if (e instanceof UserCanceledException) {
            return;
        }
        printExecutionLog(apexContext.getConnection(), apexContext.getResponse().getApex(),
                e.getMessage() == null ? e.toString() : e.getMessage(), null);

    }

    public static void printApexResult(ExecuteApexContext apexContext) {
        String error = "";

        ExecuteApexResponse response = apexContext.getResponse();
        if (!response.isCompiled() || !response.isSuccess()) {
            if (StringUtils.isNotBlank(response.getCompileProblem())) {
                error += response.getCompileProblem()
                        + " at line " + response.getLine() + " column " + response.getColumn();
            }
            if (StringUtils.isNotBlank(response.getExceptionMessage())) {
                error += "\n\n" + response.getExceptionMessage();
            }
            if (StringUtils.isNotBlank(response.getExceptionStackTrace())) {
                error += "\n\n" + response.getExceptionStackTrace();
            }
            // trim removes the leading blank lines left when there is an exception message but no
            // compile problem.
            error = error.trim();
        }

        printExecutionLog(apexContext.getConnection(), response.getApex(), error, response.getDebugLog());
    }

    /**
     * Close any previous console stream and open a new stream.
     */
    private static MessageConsoleStream reopenConsoleStream(MessageConsole console,
            MessageConsoleStream consoleStream) {
        // A null previous stream is skipped; closing goes through Dtils.runQuietly. The returned
        // stream has the console's default colour.
        if (consoleStream != null) {
            Dtils.runQuietly(() -> consoleStream.close());
        }
        MessageConsoleStream newStream = console.newMessageStream();
        return newStream;
    }

    /**
     * Close any previous console stream and open a new stream with red color.
     */
    private static MessageConsoleStream openColoredConsoleStream(MessageConsole console,
            MessageConsoleStream consoleStream) {
        // Display.getCurrent() returns null off the UI thread, so this must run on the SWT UI
        // thread to set the red colour.
        Dtils.runQuietly(() -> consoleStream.close());
        MessageConsoleStream newStream = console.newMessageStream();
        newStream.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        return newStream;
    }

    /**
     * Writes one run block to the shared console: a separator, the time and connection name, the
     * numbered Apex source, a dashed line, the error in red if any, then the user debug lines from
     * the debug log file. Any failure is wrapped in SystemException, and the console view is shown
     * only after a complete write.
     */
    public static void printExecutionLog(SalesforceConnection connection, String apex, String error,
            DebugLog debugLog) {
        MessageConsole console = UiUtils.getOrCreateConsole(consoleTitle);
        // Each call gets its own stream. The variable is replaced twice when an error is printed,
        // so it holds the current stream that is closed at the end.
        MessageConsoleStream consoleStream = console.newMessageStream();

        try {
            consoleStream.println(
                    "====================================================================================================");
            consoleStream.println("Executed at " + UiUtils.formatDatetime(ZonedDateTime.now()) + " in "
                    + connection.getName());
            consoleStream.println("");

            String[] lines = apex.split("\n");
            for (int i = 0; i < lines.length; i++) {
                // i + 1 + "" is evaluated left to right as integer addition and then string
                // conversion, so the first line prints as "  1: " followed by the code.
                consoleStream.println(StringUtils.leftPad(i + 1 + "", 3) + ": " + lines[i]);
            }
            consoleStream.println(
                    "----------------------------------------------------------------------------------------------------");

            if (StringUtils.isNotBlank(error)) {
                // A stream's colour applies to all of its text, so the error goes to its own red
                // stream and later output goes to a fresh default stream.
                consoleStream = openColoredConsoleStream(console, consoleStream);
                consoleStream.println(error);
                consoleStream.println();
                consoleStream = reopenConsoleStream(console, consoleStream);
            }

            if (debugLog != null && debugLog.getFile() != null) {

                DebugLogParser reader = debugLogReader;
                // parseFile gets a null second argument and a NullProgressMonitor; only
                // getUserDebugLog of the result is printed, line by line.
                lines = reader.parseFile(debugLog.getFile(), null, new NullProgressMonitor()).getUserDebugLog()
                        .split("\n");
                for (String line : lines) {
                    consoleStream.println(line);
                }

            }

            consoleStream.close();
            console.activate();

        }
        catch (Throwable e) {
            // Any Throwable, including failures from console streams or log parsing, becomes a
            // SystemException with the original message, and showConsoleView is then skipped.
            throw new SystemException(e.getMessage(), e);
        }

        UiUtils.showConsoleView();
    }

    public static void showRecordCount(SalesforceConnection connection, String objectName, boolean queryAll) {
        // Delegates with a null message, so the default "${count}" text is used.
        showRecordCount(connection, objectName, queryAll, null);
    }

    /**
     * The count comes from connection.countRecordsWithDeleted, run through
     * UiUtils.runWithProgressResult and cast to long. ${count} is then replaced in varText or in
     * the default text chosen by Dtils.firstNotBlank; a result of 42 gives "Soql would return
     * about 42 records". Failures go to UiUtils.handleError.
     */
    public static void showRecordCount(SalesforceConnection connection, String objectName, boolean queryAll, String varText) {
        try {
            long size = (long) UiUtils.runWithProgressResult("Getting Record Count...", -1, m -> {
                return connection.countRecordsWithDeleted(objectName, queryAll, m);
            });

            UiUtils.showInfoDialog("Record Count", Dtils.replaceVar(Dtils.firstNotBlank(varText,  "Soql would return about ${count} records"), "count", size));
        }
        catch (Exception e) {
            UiUtils.handleError(e);
        }
    }

    /**
     * A null type or blank script does nothing. Apex and query types first run the matching Show
     * handler with the connection as parameter, then put the script in the active editor of that
     * kind, else the first open one, else a new editor opened by command. REST text goes to the
     * RestExplorer without executing.
     */
    public static void openInEditor(SalesforceConnection connection, ScriptType scriptType, String script) {
        if (scriptType == null || StringUtils.isBlank(script)) {
            return;
        }

        boolean apex = scriptType.isApex();

        boolean rest = scriptType.isRest();

        if (apex) {
            ShowApexEditorHandler handler = new ShowApexEditorHandler();
            handler.execute(new RfeExecutionEvent(null).setParams(Dtils.mapOf("connection", connection)));
        }
        else if (rest) {
            openRestExplorer(connection, script, false);
            return;
        }
        else {
            ShowQueryEditorHandler handler = new ShowQueryEditorHandler();
            handler.execute(new RfeExecutionEvent(null).setParams(Dtils.mapOf("connection", connection)));
        }

        // Open editors are read after the handler has run, so an editor it opened is already in
        // this list.
        List<IEditorPart> openEditors = UiUtils.getOpenEditors();

        // Every non-Apex type reaching here, including SOQL, SOSL and the DML types, uses a
        // QueryEditor, since REST has already returned.
        if (!scriptType.isApex()) {
            QueryEditor queryEditor = null;

            if (UiUtils.getActiveEditor() instanceof QueryEditor) {
                queryEditor = (QueryEditor) UiUtils.getActiveEditor();
            }
            else {
                for (IEditorPart editor : openEditors) {
                    if (editor instanceof QueryEditor) {
                        queryEditor = (QueryEditor) editor;
                        break;
                    }
                }
            }

            if (queryEditor == null) {
                // Dtils.firstNotNull uses ConnectionService's default connection when connection
                // is null; the same fallback is used for a new Apex editor below.
                UiUtils.executeCommandWithData("com.raldefen.realfire.ui.command.NewQueryEditor",
                        new QueryEditorInput(Dtils.firstNotNull(connection, ConnectionService.instance.getDefaultConnection()), script));
            }
            else {
                queryEditor.insertOrHighlightSoql(script);
                UiUtils.getActivePage().activate(queryEditor);
            }
        }
        else {
            ApexEditor apexEditor = null;

            if (UiUtils.getActiveEditor() instanceof ApexEditor) {
                apexEditor = (ApexEditor) UiUtils.getActiveEditor();
            }
            else {
                for (IEditorPart editor : openEditors) {
                    if (editor instanceof ApexEditor) {
                        apexEditor = (ApexEditor) editor;
                        break;
                    }
                }
            }

            if (apexEditor == null) {
                UiUtils.executeCommandWithData("com.raldefen.realfire.ui.command.NewApexEditor",
                        new ApexEditorInput(Dtils.firstNotNull(connection, ConnectionService.instance.getDefaultConnection()), script));
            }
            else {
                apexEditor.insertApex(script);
                UiUtils.getActivePage().activate(apexEditor);
            }
        }
    }

    /**
     * Only the first RestExplorer reference is reused; a new editor is opened only when none
     * exists. setRestRequest is called in both cases with the connection and request read back
     * from editorInput, and executeOnOpen decides whether the request runs immediately.
     */
    private static void openRestExplorer(SalesforceConnection connection, String script, boolean executeOnOpen) {
        List<IEditorReference> editors = UiUtils.findEditorReferences("com.raldefen.realfire.ui.editor.restexp.RestExplorer");
        RestExplorerInput editorInput = new RestExplorerInput(connection, script).setExecuteOnInit(executeOnOpen);

        RestExplorer restExplorer = null;

        if (editors.isEmpty()) {
            restExplorer =
                    (RestExplorer) UiUtils.openEditor("com.raldefen.realfire.ui.editor.restexp.RestExplorer", editorInput);
        }
        else {
            // getEditor(true) restores the editor part if it has not yet been created.
            restExplorer = (RestExplorer) editors.get(0).getEditor(true);
            UiUtils.getActivePage().activate(restExplorer);
        }

        restExplorer.setRestRequest(editorInput.getConnection(), editorInput.getRestRequest(), executeOnOpen);

    }

    /**
     * Returns the object of the first parsed statement when it is a select, update, delete, purge
     * or undelete; for example, a select whose from clause names Obj returns Obj. Any other
     * statement type, a script with no statements or a parse exception yields null.
     */
    public static String getFromObject(String script) {
        try {
            ParsedState parsed = SfSqlUtils.parseToModel(script);
            if (parsed.getModel().getStatements().isEmpty()) {
                return null;
            }
            Statement stmt = parsed.getModel().getStatements().get(0);
            if (stmt instanceof SoqlStatement) {
                return ((SoqlStatement) stmt).getFromClause().getObject();
            }
            if (stmt instanceof UpdateStatement) {
                return ((UpdateStatement) stmt).getObject();
            }
            if (stmt instanceof DeleteStatement) {
                return ((DeleteStatement) stmt).getObject();
            }
            if (stmt instanceof PurgeStatement) {
                return ((PurgeStatement) stmt).getObject();
            }
            if (stmt instanceof UndeleteStatement) {
                return ((UndeleteStatement) stmt).getObject();
            }
        }
        catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Execute select soql for each object with all fields.
     */
    public static void runSoqlForIds(SalesforceConnection connection, List<String> keys) {
        // Keys are grouped by connection.groupKeysByPrefix, and each group becomes its own
        // all-field select by id and its own runSoql call with a null title.
        MultiMap<String, String> groups = connection.groupKeysByPrefix(keys, false);
        for (String objectName : groups.keySet()) {
            runSoql(null, connection, buildSelectByIds(connection.getCachedObjectDetails(objectName), groups.get(objectName)), new SoqlQueryOptions(), null);
        }
    }

    /**
     * Expands the select list of a single soql statement to all fields of its object.
     */
    public static String expandSoqlFields(SalesforceConnection connection, String soql) {
        // Returns soql unchanged when it is blank, when it does not parse to exactly one SOQL
        // statement, or when the from object or select clause is missing. Otherwise, and only if
        // LicenseGuard.isPackageXmlAllowed is true, SfSqlUtils.expandSoql receives every field
        // name of the from object.
        try {
            if (StringUtils.isBlank(soql)) {
                return soql;
            }

            SfSqlVisitor parsed = SfSqlUtils.parse(soql);
            if (parsed.getSoqlStatements().size() != 1) {
                // dont expand
                return soql;
            }

            SoqlStatement newStmt = parsed.getSoqlStatements().get(0);
            if (newStmt.getFromClause() == null || newStmt.getFromClause().getObject() == null) {
                return soql;
            }
            if (newStmt.getSelectClause() == null) {
                // dont expand
                return soql;
            }

            if (LicenseGuard.instance.isPackageXmlAllowed()) {
                // expand
                List<String> fields = connection.getCachedObjectDetails(newStmt.getFromClause().getObject())
                        .getFields().stream()
                        .map(SobjectField::getName)
                        .collect(Collectors.toList());
                // The callback ignores its argument and returns the same field list of the from
                // object each time it is called.
                soql = SfSqlUtils.expandSoql(soql, s -> {
                    return fields;
                });
            }

            return soql;
        }
        catch (ConcurrentModificationException e) {
            // On ConcurrentModificationException the whole expansion starts over. soql still holds
            // the input here, because expandSoql's result is assigned only after it returns.
            return expandSoqlFields(connection, soql);
        }
    }

    /**
     * Format soql with field group
     */
    public static String formatWithFieldGroup(SalesforceConnection connection, String soql, int columnCount) {
        // Delegates to SoqlBuilder with FieldGroupManager.allFields as the field group and
        // columnCount passed through.
        SoqlBuilder builder = new SoqlBuilder();
        return builder.buildSelectQuery(connection, soql, FieldGroupManager.allFields, columnCount);
    }

    /**
     * Backslash-escapes each character in a fixed set. Backslash goes first, because each later
     * step inserts backslashes that a later backslash pass would double; for example, a(b) becomes
     * a\(b\). A null value passes through as null, since StringUtils.replace returns null for null
     * input.
     */
    public static String escapeSpecialChars(String value) {
        // Must be first
        value = StringUtils.replace(value, "\\", "\\\\");
        value = StringUtils.replace(value, "\"", "\\\"");
        value = StringUtils.replace(value, "?", "\\?");
        value = StringUtils.replace(value, "&", "\\&");
        value = StringUtils.replace(value, "|", "\\|");
        value = StringUtils.replace(value, "!", "\\!");
        value = StringUtils.replace(value, "{", "\\{");
        value = StringUtils.replace(value, "}", "\\}");
        value = StringUtils.replace(value, "[", "\\[");
        value = StringUtils.replace(value, "]", "\\]");
        value = StringUtils.replace(value, "(", "\\(");
        value = StringUtils.replace(value, ")", "\\)");
        value = StringUtils.replace(value, "^", "\\^");
        value = StringUtils.replace(value, "~", "\\~");
        value = StringUtils.replace(value, ":", "\\:");
        value = StringUtils.replace(value, "'", "\\'");

        // None of the steps after the first inserts a character that another step replaces, so the
        // order of these replacements does not change the result.
        value = StringUtils.replace(value, "+", "\\+");
        value = StringUtils.replace(value, "-", "\\-");

        return value;
    }

}
