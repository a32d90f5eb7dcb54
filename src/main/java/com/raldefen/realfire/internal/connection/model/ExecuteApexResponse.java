/*
 * Turns an anonymous Apex ExecuteAnonymousResult into plain fields and keeps the submitted Apex
 * with them. The constructor takes the compile and run outcome from the result. The log text, time
 * taken and debug log come later through the chained setters, so a fresh response has them null or
 * zero until the caller fills them.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.sforce.soap.apex.ExecuteAnonymousResult;

/**
 * Outcome of an anonymous Apex execution: the compile/run result, the debug log text returned with
 * it and the cached debug log entry. timeTaken is in milliseconds.
 */
public class ExecuteApexResponse {
	private String apex;
	private boolean compiled;
	private boolean success;
	/**
	 * Position of the compile problem or run-time exception in the submitted Apex, as the result
	 * reports it.
	 */
	private int line;
	private int column;
	private String compileProblem;
	private String exceptionMessage;
	private String exceptionStackTrace;
	private String logText;
	private int timeTaken;
	private DebugLog debugLog;

	/**
	 * A null result leaves compiled and success false, line and column at 0, and the problem and
	 * exception texts null, so it reads as a failed compile with no message.
	 */
	public ExecuteApexResponse(String apex, ExecuteAnonymousResult result) {
		this.apex = apex;
		if (result != null) {
			this.compiled = result.getCompiled();
			this.success = result.getSuccess();
			this.line = result.getLine();
			this.column = result.getColumn();
			this.compileProblem = result.getCompileProblem();
			this.exceptionMessage = result.getExceptionMessage();
			this.exceptionStackTrace = result.getExceptionStackTrace();
		}
	}

	public String getApex() {
		return apex;
	}

	public boolean isCompiled() {
		return compiled;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public String getCompileProblem() {
		return compileProblem;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getExceptionStackTrace() {
		return exceptionStackTrace;
	}

	public String getLogText() {
		return logText;
	}

	public ExecuteApexResponse setLogText(String logText) {
		this.logText = logText;
		return this;
	}

	public int getTimeTaken() {
		return timeTaken;
	}

	public ExecuteApexResponse setTimeTaken(int timeTaken) {
		this.timeTaken = timeTaken;
		return this;
	}

	public DebugLog getDebugLog() {
		return debugLog;
	}

	public ExecuteApexResponse setDebugLog(DebugLog debugLog) {
		this.debugLog = debugLog;
		return this;
	}
}
