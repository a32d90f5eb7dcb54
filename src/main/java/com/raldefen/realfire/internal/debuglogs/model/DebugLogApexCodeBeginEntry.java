/*
 * Parses a code-unit-begin detail string into a line number, a source id and a readable name. It
 * marks triggers and captures record ids for triggers and validations. setDetails passes the raw
 * text to the base class, then to parseDetails, which tries the regex patterns in a fixed order
 * and falls back to literal names.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DebugLogApexCodeBeginEntry extends DebugLogEntry {

	private String sourceId;
	private Integer lineNumber;
	private String restOfDetails;

	private static Pattern controllerPattern = Pattern
			.compile("(\\w*) on (\\w*) trigger event (\\w*) for \\[(.*)\\]");
	// e.g. MyTrigger on Account trigger event BeforeInsert for [new]
	private static Pattern triggerPattern = Pattern
			.compile("(\\w*) on (\\w*) trigger event (\\w*) for \\[(.*)\\]");
	/**
	 * The greedy first group runs to the last colon; for example, Validation:Account:Rule1 gives
	 * group 1 Account and group 2 Rule1.
	 */
	private static Pattern validationPattern = Pattern
			.compile("Validation:(.*):(\\w*)");
	// VF: /apex/myvfpage
	private static Pattern vfPattern = Pattern.compile("VF: (.*)");
	private boolean trigger;
	private String name;
	private String recordId;

	public DebugLogApexCodeBeginEntry() {
		super(LogEventType.CODE_UNIT_STARTED);
	}

	public String getRestOfDetails() {
		return restOfDetails;
	}

	public void setRestOfDetails(String restOfDetails) {
		this.restOfDetails = restOfDetails;
	}

	public Integer getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(Integer lineNumber) {
		this.lineNumber = lineNumber;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public boolean isTrigger() {
		return trigger;
	}

	public void setTrigger(boolean trigger) {
		this.trigger = trigger;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);

		parseDetails(details);
	}

	private void parseDetails(String details) {
		// StringTokenizer skips empty fields, so consecutive | separators produce no blank tokens.
		StringTokenizer tokens = new StringTokenizer(details, "|");
		try {
			// A non-numeric first token leaves lineNumber null but still uses up that token.
			lineNumber = Integer.parseInt(tokens.nextToken());
		} catch (Throwable e1) {
		}
		// sourceId is taken only when at least two tokens remain. For 12|abc|X the source id is
		// abc and X is parsed. For 12|execute_anonymous_apex the source id stays null.
		if (tokens.countTokens() > 1) {
			sourceId = tokens.nextToken();
		}
		String tmp = tokens.nextToken();

		Matcher pm = triggerPattern.matcher(tmp);
		if (pm.matches()) {
			trigger = true;
			// For example, MyTrigger on Account trigger event BeforeInsert for [new] becomes
			// Trigger [BeforeInsert on Account]: MyTrigger, with recordId new.
			this.name = "Trigger [" + pm.group(3) + " on " + pm.group(2)
					+ "]: " + pm.group(1);
			recordId = pm.group(4);
			return;
		}
		pm = validationPattern.matcher(tmp);
		if (pm.matches()) {
			this.name = "Validation: " + pm.group(1);
			this.recordId = pm.group(2);
			return;
		}

		pm = controllerPattern.matcher(tmp);
		if (pm.matches()) {
			this.name = "Controller: " + pm.group(1);
			this.restOfDetails = pm.group(2);
			return;
		}

		pm = vfPattern.matcher(tmp);
		if (pm.matches()) {
			this.name = "VF: " + pm.group(1);
			return;
		}

		// The remaining literals are compared case-insensitively, and any other text is used
		// unchanged as the name.
		if (tmp.equalsIgnoreCase("execute_anonymous_apex")) {
			name = "Execute Anonymous";
		} else if (tmp.equalsIgnoreCase("VisualForce View State")) {
			name = "VF: View State";
		} else if (tmp.equalsIgnoreCase("SLA")) {
			name = "SLA";
		} else {
			this.name = tmp;
		}
	}

}
