/*
 * Runs anonymous Apex in an org through the Apex SOAP API and returns the result together with its
 * debug log. The constructor builds a SoapConnection from the session's Apex URL and session id.
 * executeAnonymous turns the requested log levels into LogInfo entries and runs the code through
 * executeAnonymousWithLogs, which may first ask for confirmation and then goes through
 * callWithRetry. It then reads the log text from the connection's debugging info and caches it as
 * a DebugLog file. The soap field is the state these steps share: debugging info is read from it
 * after the call returns.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.debuglogs.model.LogLevel;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.sforce.soap.apex.DebuggingInfo_element;
import com.sforce.soap.apex.ExecuteAnonymousResult;
import com.sforce.soap.apex.LogCategoryLevel;
import com.sforce.soap.apex.LogInfo;
import com.sforce.soap.apex.SoapConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ApexExecutor extends ApiExecutorBase
{
    /**
     * Set each time initConnection runs. Both the execute call and getDebuggingInfo read it, so
     * the debugging info is that of the last call made on this connection.
     */
    private SoapConnection soap;

    /**
     * When true, initConnection has the SOAP client write its messages, pretty-printed, to a trace
     * file named by a relative path.
     */
    private boolean traceEnabled = false;

    public ApexExecutor(SalesforceConnection connection, SfdcSession session)
    {
        super(connection, session);
        // Runs after the base constructor, because the connection is built from the session's Apex
        // URL and session id.
        initConnection();
    }

    @Override
    protected void initConnection()
    {
        try {
            ConnectorConfig config = ConnectorConfigFactory.createConnectorConfig();

            if (this.traceEnabled) {
                try {
                    config.setTraceMessage(true);
                    config.setTraceFile("sfdc-wsc.log");
                    config.setPrettyPrintXml(true);
                } catch (FileNotFoundException e) {
                    // A trace file that cannot be opened is only printed; the connection is still
                    // built without it.
                    e.printStackTrace();
                }
            }

            config.setServiceEndpoint(session.getApexUrl());
            config.setSessionId(session.getSessionId());

            soap = new SoapConnection(config);
            soap.setCallOptions(ProductInfo.agentName);
            // The session id goes both into the config and into the session header that is sent
            // with each request.
            soap.setSessionHeader(session.getSessionId());

        } catch (Exception e) {
            // Any failure while building the connection reaches the caller as a SystemException
            // that wraps the cause.
            throw new SystemException("Exception while initing apex api", e);
        }
    }

    public ExecuteApexResponse executeAnonymous(String code, DebugLogLevels logLevels, boolean askForConfirmationIfReadonly)
    {
        // Taken before the log levels are built and the call is made, and later stored as the
        // cached log's start time.
        ZonedDateTime startTime = ZonedDateTime.now();
        ExecuteAnonymousResult rawResult = executeAnonymousWithLogs(code, buildLogInfos(logLevels), askForConfirmationIfReadonly);
        ExecuteApexResponse response = new ExecuteApexResponse(code, rawResult);

        // The debug log comes from the debugging info on the SOAP connection, not from the result
        // object.
        if (getDebuggingInfo() != null) {
            response.setLogText(getDebuggingInfo().getDebugLog());
        }

        // Cache the debug log text in a separate file
        if (Dtils.isNotBlank(response.getLogText())) {
            DebugLog debugLog = new DebugLog();
            debugLog.setId(UiUtils.randomUuid());
            debugLog.setOperation("Execute Anonymous");
            debugLog.setApplication("Example Studio");
            debugLog.setDuration(response.getTimeTaken());
            // Counts characters of the log text, so a 12,000-character log is recorded with length
            // 12000.
            debugLog.setLogLength(new Long(response.getLogText().length()));
            debugLog.setRequest("Execute Anonymous");
            // Error whenever the response carries a non-blank exception message, otherwise
            // Success.
            debugLog.setStatus(Dtils.isBlank(response.getExceptionMessage()) ? "Success" : "Error");
            debugLog.setUserName(session.getUsername());
            debugLog.setStartTime(startTime);
            // The cache call writes the log text and returns its file, so the DebugLog on the
            // response points at the cached copy.
            File file = DebugLogService.instance.cacheLog(connection, debugLog, response.getLogText());
            debugLog.setFile(file);

            response.setDebugLog(debugLog);
        }

        return response;
    }

    public ExecuteAnonymousResult executeAnonymousWithLogs(String code, List<LogInfo> logLevels,
            boolean askForConfirmationIfReadonly)
    {
        // Converted once, outside the retried call, so every attempt sends the same array.
        LogInfo[] logInfos = logLevels.toArray(new LogInfo[logLevels.size()]);

        // Asks only when the caller requested it and the connection is marked readonly. Declining
        // throws UserCanceledException before any request is sent.
        if (askForConfirmationIfReadonly && connection.isReadonly2()) {
            if (!UiUtils.askQuestion("Connection Readonly", "Connection [" + this.connection.getName() + "] is marked as Readonly. "
                    + "The Apex you are trying execute could modify the the data in the org.\n\n" + "Are you sure you want to go ahead and execute Apex?"))
            {
                throw new UserCanceledException();
            }
        }

        // The header is set on each try, because a retry after a reconnect uses a new connection.
        return callWithRetry("Execute Apex", () -> {
            soap.setDebuggingHeader(logInfos, null);
            return soap.executeAnonymous(code);
        });
    }

    /**
     * Valid only after a call, and describes the most recent one made on the current connection.
     */
    public DebuggingInfo_element getDebuggingInfo()
    {
        return soap.getDebuggingInfo();
    }

    private List<LogInfo> buildLogInfos(DebugLogLevels logLevels)
    {
        // A null argument falls back to the default levels from preferences.
        logLevels = (DebugLogLevels) Dtils.firstNotNull(logLevels, Preferences.getDefaultDebugLogLevels());
        List<LogInfo> logInfos = new ArrayList<>();
        // Builds one LogInfo per category present in the map; a category missing from the map
        // sends no entry.
        for (LogCategory logCategory : logLevels.getLogLevels().keySet()) {
            LogInfo logInfo = new LogInfo();
            // A category with no case here leaves the entry's category unset, but the entry is
            // still added.
            switch (logCategory) {
                case APEX_CODE:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.Apex_code);
                    break;
                case APEX_PROFILING:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.Apex_profiling);
                    break;
                case CALLOUT:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.Callout);
                    break;
                case DB:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.Db);
                    break;
                case SYSTEM:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.System);
                    break;
                case VALIDATION:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.Validation);
                    break;
                case VISUALFORCE:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.Visualforce);
                    break;
                case WORKFLOW:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.Workflow);
                    break;
                case WAVE:
                    logInfo.setCategory(com.sforce.soap.apex.LogCategory.Wave);
                    break;
            }

            // The level for each category maps one-to-one onto the SOAP API's level of the same
            // name.
            switch (logLevels.get(logCategory)) {
                case NONE:
                    logInfo.setLevel(LogCategoryLevel.None);
                    break;
                case ERROR:
                    logInfo.setLevel(LogCategoryLevel.Error);
                    break;
                case WARN:
                    logInfo.setLevel(LogCategoryLevel.Warn);
                    break;
                case INFO:
                    logInfo.setLevel(LogCategoryLevel.Info);
                    break;
                case DEBUG:
                    logInfo.setLevel(LogCategoryLevel.Debug);
                    break;
                case FINE:
                    logInfo.setLevel(LogCategoryLevel.Fine);
                    break;
                case FINER:
                    logInfo.setLevel(LogCategoryLevel.Finer);
                    break;
                case FINEST:
                    logInfo.setLevel(LogCategoryLevel.Finest);
                    break;
            }
            logInfos.add(logInfo);
        }
        return logInfos;
    }
}
