/*
 * Parses Apex debug log text into a DebugLogContent of typed entries. parseInput, parseFile and
 * parseReader all lead into parseLog, which reads line by line, sorts each line with classifyLine,
 * and gathers continuation lines into the pending entry's text. Each finished entry goes to
 * processEntry, which builds it through createEntry and newEntry and links it to earlier entries.
 * processEntry also keeps a stack of open begin entries, so that plain entries are attached to the
 * innermost open one. The entryClasses field is rebuilt by each parseLog call and read by newEntry
 * during that parse.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.debuglogs.model.CalloutRequestEntry;
import com.raldefen.realfire.internal.debuglogs.model.CodeUnitStartedEntry;
import com.raldefen.realfire.internal.debuglogs.model.DebugLineType;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.internal.debuglogs.model.DmlBeginEntry;
import com.raldefen.realfire.internal.debuglogs.model.LogEventType;
import com.raldefen.realfire.internal.debuglogs.model.MethodBeginEntry;
import com.raldefen.realfire.internal.debuglogs.model.SoqlBeginEntry;
import com.raldefen.realfire.internal.debuglogs.model.SoqlEndEntry;
import com.raldefen.realfire.internal.debuglogs.model.SoslBeginEntry;
import com.raldefen.realfire.internal.debuglogs.model.SoslEndEntry;
import com.raldefen.realfire.internal.debuglogs.model.UserDebugEntry;
import com.raldefen.realfire.internal.debuglogs.model.ValidationRuleEntry;
import com.raldefen.realfire.internal.debuglogs.model.WorkflowActionBeginEntry;
import com.raldefen.realfire.internal.debuglogs.model.WorkflowCreateInterviewBeginEntry;
import com.raldefen.realfire.internal.debuglogs.model.WorkflowStartInterviewBeginEntry;
import com.raldefen.realfire.internal.debuglogs.model.WorkflowStartInterviewsBeginEntry;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.realfire.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogParser {
	private static final Logger logger = LoggerFactory.getLogger(DebugLogParser.class);

	/**
	 * Group 1 is the time text with one to three fraction digits; the dot is unescaped, so it
	 * matches any character. Group 2 is the number in parentheses, group 3 is the event type word,
	 * and group 4 is the rest, including its leading pipe. For "12:00:01.123
	 * (4567)|USER_DEBUG|[3]|x", the groups are "12:00:01.123", "4567", "USER_DEBUG" and "|[3]|x".
	 * DOTALL lets group 4 span the continuation lines appended with "\n".
	 */
	private Pattern logPattern = Pattern.compile(
			"([0-9][0-9]:[0-9][0-9]:[0-9][0-9].[0-9][0-9]?[0-9]?) \\(([0-9]*)\\)?\\|([\\w]*)(\\|(.*))?",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Maps an event type to the entry subclass that newEntry instantiates; types missing from the
	 * map get a plain DebugLogEntry.
	 */
	private Map<LogEventType, Class<?>> entryClasses;

	public DebugLogParser() {
	}

	/**
	 * A single file goes through parseFile, so its tree is built. With several files, each is
	 * parsed without building a tree, the results are merged into one content through add, and
	 * buildTree is not called on the merged result.
	 */
	public DebugLogContent parseInput(DebugLogEditorInput input, IProgressMonitor monitor) {
		if (input.getFiles().size() == 1) {
			return parseFile(input.getFiles().get(0), input.getOptions(), monitor);
		} else {
			DebugLogContent content = new DebugLogContent();
			for (File file : input.getFiles()) {
				try (FileReader reader = new FileReader(file)) {
					content.add(parseLog(reader, input.getOptions(), false, monitor));
				} catch (IOException e) {
					throw new SystemException(e);
				}
			}
			return content;
		}
	}

	public DebugLogContent parseFile(File file, OpenDebugLogsOptions options, IProgressMonitor monitor) {
		try (FileReader reader = new FileReader(file)) {
			return parseReader(reader, options, monitor);
		} catch (IOException e) {
			throw new SystemException(e);
		}
	}

	public DebugLogContent parseReader(Reader reader, OpenDebugLogsOptions options, IProgressMonitor monitor) {
		return parseLog(reader, options, true, monitor);
	}

	private DebugLogContent parseLog(Reader reader, OpenDebugLogsOptions _options, boolean buildTree,
			IProgressMonitor monitor) {
		// A null options argument falls back to default options.
		OpenDebugLogsOptions options = Dtils.firstNotNull(_options, new OpenDebugLogsOptions());
		entryClasses = Dtils.mapOf(LogEventType.CODE_UNIT_STARTED, CodeUnitStartedEntry.class, //
				LogEventType.METHOD_ENTRY, MethodBeginEntry.class, //
				LogEventType.SOQL_EXECUTE_BEGIN, SoqlBeginEntry.class, //
				LogEventType.SOQL_EXECUTE_END, SoqlEndEntry.class, //
				LogEventType.VALIDATION_RULE, ValidationRuleEntry.class, //
				LogEventType.DML_BEGIN, DmlBeginEntry.class, //
				LogEventType.USER_DEBUG, UserDebugEntry.class, //
				LogEventType.CALLOUT_REQUEST, CalloutRequestEntry.class, //
				LogEventType.SOSL_EXECUTE_BEGIN, SoslBeginEntry.class, //
				LogEventType.SOSL_EXECUTE_END, SoslEndEntry.class, //
				LogEventType.WF_FLOW_ACTION_BEGIN, WorkflowActionBeginEntry.class, //
				LogEventType.FLOW_CREATE_INTERVIEW_BEGIN, WorkflowCreateInterviewBeginEntry.class, //
				LogEventType.FLOW_START_INTERVIEWS_BEGIN, WorkflowStartInterviewsBeginEntry.class, //
				LogEventType.FLOW_START_INTERVIEW_BEGIN, WorkflowStartInterviewBeginEntry.class);

		BufferedReader br = new BufferedReader(reader);
		String s = null;
		// rawLog collects the text of every kept entry. entryText holds the pending entry until
		// the next entry line shows that it is complete.
		StringBuilder rawLog = new StringBuilder();
		StringBuilder entryText = null;
		DebugLogContent content = new DebugLogContent();

		Stack<DebugLogEntry> stack = new Stack<>();
		try {
			while ((s = br.readLine()) != null) {
				// Cancelling returns the entries parsed so far, flagged as max-log-reached. The
				// pending entry is dropped, and neither the raw log nor the tree is set.
				if (monitor.isCanceled()) {
					content.setMaxLogReached(true);
					return content;
				}

				switch (classifyLine(s)) {
				case ENTRY:
					// An entry is processed only when the next entry line begins, because
					// continuation lines may still follow it.
					if (entryText != null) {
						processEntry(rawLog, entryText, content, stack, options);
					}
					entryText = new StringBuilder(s);
					break;
				case PREV_ENTRY_DATA:
					// Continuation lines seen before the first entry line have no entry to join
					// and are discarded.
					if (entryText != null) {
						entryText.append("\n").append(s);
					}
					break;
				// Only sets the flag; the lines after the size marker are still parsed.
				case MAX_LOG:
					content.setMaxLogReached(true);
					break;
				// EMPTY, HEADER and EXECUTE_ANONYMOUS lines are skipped, so blank lines inside a
				// multi-line message are lost from its text.
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Also wraps failures thrown from processEntry, not just read errors.
			throw new RuntimeException("Exception while parsing the debug log", e);
		}

		// process the last entry
		if (entryText != null && Dtils.isNotBlank(entryText.toString())) {
			processEntry(rawLog, entryText, content, stack, options);
		}

		content.setRawLog(rawLog.toString());
		if (buildTree) {
			content.buildTree();
		}
		return content;
	}

	private void processEntry(StringBuilder rawLog, StringBuilder entryText, DebugLogContent content,
			Stack<DebugLogEntry> stack, OpenDebugLogsOptions options) {

		// Text that does not match logPattern yields null and is dropped without a number or any
		// stack effect.
		DebugLogEntry entry = createEntry(content.getEntries(), entryText.toString());
		if (entry == null) {
			return;
		}

		// entry number
		entry.setEventNum(content.getEntries().size() + 1);

		// previous, before previous and the one before that
		DebugLogEntry prevEntry = getEntryFromEnd(content.getEntries(), 1);
		DebugLogEntry prevPrevEntry = getEntryFromEnd(content.getEntries(), 2);
		DebugLogEntry prevPrevPrevEntry = getEntryFromEnd(content.getEntries(), 3);

		// set row count of SOQL
		if (entry.isType(LogEventType.SOQL_EXECUTE_END) && !stack.isEmpty()
				&& stack.peek().isType(LogEventType.SOQL_EXECUTE_BEGIN)) {
			// Copies the row count onto the open SOQL begin entry before that entry is popped
			// further down.
			SoqlBeginEntry soqlBegin = (SoqlBeginEntry) stack.peek();
			soqlBegin.setRows(((SoqlEndEntry) entry).getRows());
		}

		// Expected order is rule, formula, pass. The formula sets the rule text on the entry just
		// before it, and a pass two entries later marks that rule as passed.
		if (entry.isType(LogEventType.VALIDATION_FORMULA) && prevEntry != null
				&& prevEntry.isType(LogEventType.VALIDATION_RULE)) {
			((ValidationRuleEntry) prevEntry).setRule(entry.getDetails());
		}
		if (entry.isType(LogEventType.VALIDATION_PASS) && prevPrevEntry != null
				&& prevPrevEntry.isType(LogEventType.VALIDATION_RULE)) {
			((ValidationRuleEntry) prevPrevEntry).setPassed(true);
		}

		// execution time
		if (prevEntry != null && prevEntry.getStartTime() != null && entry.getStartTime() != null) {
			// The previous entry's time is the gap between the two parenthesized numbers; 4567
			// followed by 5000 gives 433.
			prevEntry.setUnitExecutionTime(entry.getStartTime() - prevEntry.getStartTime());
		}

		if (entry.getEventType().isBeginNode() || entry.isType(LogEventType.VALIDATION_RULE)) {
			// VALIDATION_RULE is pushed like a begin node, so the entries after it become its
			// children.
			stack.push(entry);
		} else if (entry.getEventType().isEndNode()) {
			if (!stack.isEmpty()) {
				DebugLogEntry stackNode = stack.peek();
				// An end entry closes the top of the stack only if the top's type is this end
				// entry's begin type.
				if (stackNode.getEventType() == entry.getEventType().getBeginNode()) {

					Integer endLine = Dtils.tryOf(() -> TypeUtils.toInteger(entry.getDetails1())).orElse(-1);
					Integer startLine = Dtils.tryOf(() -> TypeUtils.toInteger(stackNode.getDetails1())).orElse(-1);
					boolean lineNumMatch = startLine.equals(endLine);
					if (entry.getEventType() == LogEventType.METHOD_EXIT && !lineNumMatch) {
						if (entry.getEventType() == LogEventType.METHOD_EXIT) {
							entry.setEventType(LogEventType.METHOD_EXIT_EXTRA);
						} else {
							logger.warn("Found out of place end node " + entry);
						}
					} else {
						stack.pop();
					}

				} else {
					// On a type mismatch the stack is also left unchanged, so the open begin entry
					// keeps collecting later entries.
					logger.warn(new StringBuilder("While parsing ").append(entry)
							.append(", expected its being node to be ").append(entry.getEventType().getBeginNode())
							.append(" but found ")
							.append(stackNode).append("! Stack at this time ").append(stack.toString()).toString());
				}
			}
		} else {
			// Plain entries become children of the innermost open entry. With an empty stack they
			// have no parent, but they are still added to the content below.
			if (!stack.isEmpty()) {
				DebugLogEntry topItem = stack.peek();
				topItem.add(entry);
			} else if (entry.getEventType() != LogEventType.USER_INFO) {
				logger.warn("While parsing " + entry + ", expected stack be not empty but it is!");
			}
		}

		// Entries filtered as unimportant are left out of both the list and the raw log, but their
		// stack effects above have already happened.
		if (!options.isIgnoreUnimportant() || !entry.getEventType().isUnimportant()) {
			content.add(entry);
			rawLog.append(entryText.toString()).append("\n");
		}
	}

	/**
	 * i counts from the end, so 1 is the last entry; null is returned when fewer than i entries
	 * exist.
	 */
	private DebugLogEntry getEntryFromEnd(List<DebugLogEntry> entries, int i) {
		if (entries.isEmpty() || entries.size() < i) {
			return null;
		} else {
			return entries.get(entries.size() - i);
		}
	}

	private DebugLogEntry createEntry(List<DebugLogEntry> entries, String text) {
		Matcher m = logPattern.matcher(text);
		if (!m.matches()) {
			return null;
		}

		LogEventType eventType = Dtils.tryOf(() -> LogEventType.valueOf(m.group(3))).orElse(LogEventType.UNKNOWN);
		DebugLogEntry entry = newEntry(eventType);
		entry.setEventType(eventType);
		entry.setTimeText(m.group(1));

		entry.setStartTime(
				TypeUtils.toLong(StringUtils.remove(StringUtils.remove(m.group(2), "("), ")").trim()));

		// Removing the leading pipe from group 4 leaves the detail text; group 4 is null when the
		// line has no detail part. The earlier entries are passed along with it.
		entry.setDetails(entries, StringUtils.removeStart(m.group(4), "|"));
		if (entry.getEventType() == LogEventType.UNKNOWN) {
			entry.setEventTypeString(m.group(3));
		}

		return entry;

	}

	private DebugLogEntry newEntry(LogEventType eventType) {
		// Creates the mapped subclass by reflection, falling back to DebugLogEntry.
		return (DebugLogEntry) Dtils
				.newInstance(Dtils.firstNotNull(entryClasses.get(eventType), DebugLogEntry.class));
	}

	/**
	 * The order of checks matters: the size markers are tested before the patterns. A header needs
	 * two digits then a dot, as in "42.0", while an entry line has a colon at that position.
	 * Anything unmatched counts as a continuation of the previous entry.
	 */
	private DebugLineType classifyLine(String line) {
		if (StringUtils.isEmpty(line)) {
			return DebugLineType.EMPTY;
		} else if (line.contains("*********** MAXIMUM DEBUG LOG SIZE REACHED ***********")) {
			return DebugLineType.MAX_LOG;
		} else if (line.startsWith("***") && line.contains("bytes of detailed log")) {
			return DebugLineType.MAX_LOG;
		} else if (line.startsWith("Execute Anonymous:")) {
			return DebugLineType.EXECUTE_ANONYMOUS;
		} else if (line.matches("[0-9][0-9]\\.[0-9].*")) {
			return DebugLineType.HEADER;
		} else if (line.matches("[0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9]([0-9])?([0-9])?.*")) {
			return DebugLineType.ENTRY;
		} else {
			return DebugLineType.PREV_ENTRY_DATA;
		}
	}

}
