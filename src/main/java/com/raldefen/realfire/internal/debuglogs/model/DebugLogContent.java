/*
 * Holds the ordered event entries of one parsed debug log and derives views from them on demand.
 * These views are a nested tree of blocks with execution times, a call stack, code-unit
 * aggregates, per-event-type counts and bytes, category runs with time shares, limit usage, and
 * the text of error and user-debug lines. Each view is computed by its getter on first call from
 * the entries list and then cached in a field, so entries should be complete before any getter
 * runs. Merging another log through add appends its entries and derived lists and drops the
 * aggregate caches so they are rebuilt; clear empties everything the same way.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogContent {
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.metadata.debuglog.model.DebugLogState");
	/**
	 * Raw entries in log order; every derived view is built by walking this list from start to
	 * end.
	 */
	private List<DebugLogEntry> entries = new ArrayList<>();

	/**
	 * Built lazily by getTree; null means not yet built.
	 */
	private List<DebugLogEntry> tree;

	private List<DebugLogCallStackItem> callstack;

	private List<DebugLogCallStackEntry> codeUnits;

	private List<DebugLogLimitItem> limitItems;

	private List<DebugLogCodeUnitAggregateEntry> codeUnitAggregates;

	private List<EventTypeStat> eventTypeStats;

	private boolean maxLogReached;

	private String errorLog;

	private String userDebugLog;

	private DebugLogCategoryOverview categoryOverview;

	public List<DebugLogEntry> getEntries() {
		return entries;
	}

	public DebugLogContent setEntries(List<DebugLogEntry> entries) {
		this.entries = entries;
		return this;
	}

	public void add(DebugLogEntry e) {
		entries.add(e);
	}

	public boolean isMaxLogReached() {
		return maxLogReached;
	}

	public DebugLogContent setMaxLogReached(boolean maxLog) {
		this.maxLogReached = maxLog;
		return this;
	}

	/**
	 * Builds once and returns the same root list on later calls.
	 */
	public List<DebugLogEntry> getTree() {
		if (this.tree == null) {
			this.tree = buildTree();
		}
		return this.tree;
	}

	/**
	 * Walks entries with a stack of open blocks. A begin event becomes a root when no block is
	 * open, otherwise a child of the innermost open block, and then opens its own block. An end
	 * event closes the innermost block. Any other event becomes a child of the innermost block and
	 * is dropped when none is open.
	 */
	public List<DebugLogEntry> buildTree() {
		List<DebugLogEntry> list = new ArrayList<>();
		Stack<DebugLogEntry> stack = new Stack<>();
		for (DebugLogEntry entry : entries) {
			LogEventType t = entry.getEventType();
			if (t.isBeginNode()) {
				if (stack.isEmpty()) {
					list.add(entry);
				} else {
					DebugLogEntry current = stack.peek();
					current.add(entry);
				}
				stack.push(entry);
			} else if (t.isEndNode()) {
				if (stack.isEmpty()) {
					logger.warn("Stack is empty while processing entry " + entry);
				} else {

					// A closed block's time is its own unit time plus the end event's unit time,
					// with nulls counted as 0; e.g. begin 5 and end 3 give 8.
					stack.peek().setBlockExecutionTime(
							Dtils.firstNotNull(stack.peek().getUnitExecutionTime(), 0L)
									+ Dtils.firstNotNull(entry.getUnitExecutionTime(), 0L));
					stack.pop();
				}
			} else {
				if (!stack.isEmpty()) {
					stack.peek().add(entry);
				}
			}
		}

		// Blocks never closed by an end event are still on the stack, so their time is summed over
		// their whole subtree instead.
		for (DebugLogEntry entry : stack) {
			calculateBlockTime(entry);
		}

		return list;
	}

	/**
	 * Returns the entry's unit time plus the recursive totals of all its children, and stores that
	 * as the block time; e.g. a node of 2 with leaf children of 3 and 4 gets 9.
	 */
	private long calculateBlockTime(DebugLogEntry entry) {
		long totalTime = Dtils.firstNotNull(entry.getUnitExecutionTime(), 0L);
		for (DebugLogEntry childEntry : entry.getChildren()) {
			// A child that is the entry itself is skipped so the recursion cannot loop on it.
			if (childEntry == entry) {
				System.err.println("Entry is added to itself! " + entry);
			} else {
				totalTime += calculateBlockTime(childEntry);
			}
		}
		entry.setBlockExecutionTime(totalTime);
		return totalTime;
	}

	private void printTree(List<DebugLogEntry> children, int depth) {
		for (DebugLogEntry child : children) {
			System.out.println(StringUtils.leftPad("", depth * 4) + " " + child.getEventType());
			printTree(child.getChildren(), depth + 1);
		}
	}

	public String getUserDebugLog() {
		if (userDebugLog == null) {
			StringBuilder dbg = new StringBuilder();
			// Each user-debug entry's details are preceded by a newline, so a non-empty result
			// starts with one; with no such entries the result is an empty string. The cast
			// requires every entry flagged isUserDebug to be a UserDebugEntry.
			entries.stream().filter(v -> v.isUserDebug())
					.forEach(e -> dbg.append("\n").append(((UserDebugEntry) e).getDebugDetails()));
			this.userDebugLog = dbg.toString();
		}
		return userDebugLog;
	}

	public List<DebugLogCallStackItem> getCallStack() {
		if (callstack == null) {
			callstack = buildCallStack();
		}
		return callstack;
	}

	/**
	 * Mirrors buildTree but creates new call-stack items. The listed begin events create an item
	 * named after the entry's display name, so those entries must be DebugLogCallStackEntry.
	 * EXECUTION_STARTED creates a fixed-named item, and the listed end events close the innermost
	 * item.
	 */
	private List<DebugLogCallStackItem> buildCallStack() {
		List<DebugLogCallStackItem> callstack = new ArrayList<>();
		Stack<DebugLogCallStackItem> stack = new Stack<>();
		for (DebugLogEntry entry : entries) {
			LogEventType t = entry.getEventType();

			DebugLogCallStackItem stackUnit = null;
			if (entry.isType(LogEventType.CODE_UNIT_STARTED) || entry.isType(LogEventType.METHOD_ENTRY)
					|| entry.isType(LogEventType.WF_FLOW_ACTION_BEGIN) || entry.isType(LogEventType.SOQL_EXECUTE_BEGIN)
					|| entry.isType(LogEventType.DML_BEGIN) || entry.isType(LogEventType.VALIDATION_RULE)
					|| entry.isType(LogEventType.FLOW_CREATE_INTERVIEW_BEGIN)
					|| entry.isType(LogEventType.FLOW_START_INTERVIEWS_BEGIN)
					|| entry.isType(LogEventType.FLOW_START_INTERVIEW_BEGIN)) {
				stackUnit = new DebugLogCallStackItem().setName(((DebugLogCallStackEntry) entry).getDisplayName());
			} else if (t == LogEventType.EXECUTION_STARTED) {
				stackUnit = new DebugLogCallStackItem().setName("Execution Unit");
			} else if (t == LogEventType.CODE_UNIT_FINISHED || t == LogEventType.METHOD_EXIT
					|| t == LogEventType.EXECUTION_FINISHED || t == LogEventType.SOQL_EXECUTE_END
					|| t == LogEventType.DML_END || t == LogEventType.VALIDATION_ERROR
					|| t == LogEventType.VALIDATION_FAIL || t == LogEventType.VALIDATION_PASS
					|| t == LogEventType.WF_FLOW_ACTION_END || t == LogEventType.FLOW_START_INTERVIEW_END
					|| t == LogEventType.FLOW_START_INTERVIEWS_END
					|| t == LogEventType.FLOW_CREATE_INTERVIEW_END) {
				// An end event with nothing open is only logged, so unmatched ends do not stop the
				// walk.
				if (!stack.isEmpty()) {
					stack.pop();
				} else {
					logger.warn("Stack is empty while processing entry " + entry);
				}
			}
			if (stackUnit != null) {
				pushToCallStack(callstack, stack, stackUnit);
			}
		}

		return callstack;
	}

	/**
	 * Top-level items go straight into the result list; nested items are attached to their parent
	 * unless ignored.
	 */
	private void pushToCallStack(List<DebugLogCallStackItem> callstack, Stack<DebugLogCallStackItem> stack,
			DebugLogCallStackItem stackUnit) {
		if (stack.isEmpty()) {
			callstack.add(stackUnit);
		} else {
			if (!isIgnoreCallStack(stackUnit)) {
				stack.peek().add(stackUnit);
			}
		}
		// Ignored items are still pushed so that their matching end event pops them; anything
		// nested under an ignored item attaches to it and so is not reachable from the result.
		stack.push(stackUnit);
	}

	private List<String> ignoredCallStackNames = Dtils.listOf();
	/**
	 * Name prefixes whose items, such as "Database.insert" or "System.debug", are left out of the
	 * nested call stack.
	 */
	private List<String> ignoredCallStackNamesStartsWith = Dtils.listOf("Database.", "System.");

	/**
	 * True when the name equals an entry in ignoredCallStackNames or starts with any listed
	 * prefix.
	 */
	private boolean isIgnoreCallStack(DebugLogCallStackItem entry) {
		if (ignoredCallStackNames.contains(entry.getName()))
			return true;
		for (String startsWith : ignoredCallStackNamesStartsWith) {
			if (Dtils.emptyIfNull(entry.getName()).startsWith(startsWith))
				return true;
		}

		return false;
	}

	public List<DebugLogCallStackEntry> getCodeUnits() {
		if (this.codeUnits == null) {
			// Keeps only entries that are DebugLogCallStackEntry instances, in log order.
			codeUnits = entries.stream().filter(v -> v instanceof DebugLogCallStackEntry)
					.map(DebugLogCallStackEntry.class::cast).collect(Collectors.toList());
		}
		return this.codeUnits;
	}

	public List<DebugLogCodeUnitAggregateEntry> getCodeUnitAggregates() {
		if (this.codeUnitAggregates == null) {
			// Groups code units by type and name joined with a hyphen; e.g. type METHOD and name
			// Foo.bar give the key "METHOD-Foo.bar".
			Map<String, DebugLogCodeUnitAggregateEntry> map = new HashMap<>();
			getCodeUnits().forEach(v -> {
				String key = v.getCodeUnitType() + "-" + v.getCodeUnitName();
				DebugLogCodeUnitAggregateEntry entry = map.get(key);
				if (entry == null) {
					entry = new DebugLogCodeUnitAggregateEntry();
					// Only the event number of the first unit seen for a key is recorded, because
					// this runs only when the aggregate is created.
					entry.addStepNum(v.getEventNum());
					entry.setType(v.getCodeUnitType());
					entry.setName(v.getCodeUnitName());
					map.put(key, entry);
				}
				// Every occurrence adds its block time to the time statistics, with a missing
				// block time counting as 0; SOQL begin entries also add their row counts when
				// present.
				entry.getTimeStats()
						.accept(v.getBlockExecutionTime() == null ? 0 : v.getBlockExecutionTime().longValue());
				if (v instanceof SoqlBeginEntry) {
					Integer rows = ((SoqlBeginEntry) v).getRows();
					if (rows != null) {
						entry.getRowsStats().accept(rows);
					}
				}
			});
			// Aggregates are ordered by comparing the comma-separated text of their step numbers.
			codeUnitAggregates = map.values().stream().sorted(
					(o1, o2) -> TypeUtils.compare(Dtils.toCsv(o1.getStepNums()), Dtils.toCsv(o2.getStepNums())))
					.collect(Collectors.toList());
		}
		return this.codeUnitAggregates;
	}

	public List<EventTypeStat> getEventTypeStats() {
		if (this.eventTypeStats == null) {
			// One stat per event type, holding the count of entries and the total byte length of
			// their details in the platform default charset; blank details add 0.
			Map<LogEventType, EventTypeStat> map = new HashMap<>();
			entries.stream().forEach(entry -> {
				EventTypeStat model = map.get(entry.getEventType());
				if (model == null) {
					model = new EventTypeStat();
					model.setType(entry.getEventType());
					map.put(model.getType(), model);
				}
				model.setCount(model.getCount() + 1);
				model.setBytes(model.getBytes()
						+ (Dtils.isBlank(entry.getDetails()) ? 0 : entry.getDetails().getBytes().length));
			});

			// Sorted by enum constant name, ignoring case.
			eventTypeStats = map.values().stream().sorted(
					(o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getType().name(), o2.getType().name()))
					.collect(Collectors.toList());
		}
		return this.eventTypeStats;
	}

	/**
	 * Splits entries into runs of consecutive events that share a category, then totals each
	 * category over its runs and gives each its share of the overall time.
	 */
	public DebugLogCategoryOverview getCategoryOverview() {
		if (this.categoryOverview == null) {
			categoryOverview = new DebugLogCategoryOverview();
			DebugLogCategoryOverviewItem overviewItem = null;
			for (DebugLogEntry entry : entries) {
				// A category change closes the current run, which ends at the start time of the
				// next run's first entry; e.g. categories A, A, B, A yield three runs and two
				// summary items.
				if (overviewItem != null && overviewItem.getCategory() != entry.getEventType().getCategory()) {
					overviewItem.setEndTime(entry.getStartTime());
					categoryOverview.add(overviewItem);
					overviewItem = null;
				}
				if (overviewItem == null) {
					overviewItem = new DebugLogCategoryOverviewItem();
					overviewItem.setCategory(entry.getEventType().getCategory());
					overviewItem.setStartTime(entry.getStartTime());
				}
				// A run's elapsed time is the sum of its unit execution times, with nulls counted
				// as 0.
				overviewItem
						.setElapsedTime(overviewItem.getElapsedTime() + (entry.getUnitExecutionTime() == null ? 0
								: entry.getUnitExecutionTime().longValue()));
			}
			// The last run ends at the last entry's start time; with no entries no run exists, so
			// the list is never indexed.
			if (overviewItem != null) {
				overviewItem.setEndTime(entries.get(entries.size() - 1).getStartTime());
				categoryOverview.add(overviewItem);
			}

			long totalElapsedTime = 0;
			Map<LogCategory, DebugLogCategoryOverviewSummaryItem> map = new HashMap<>();
			for (DebugLogCategoryOverviewItem overviewItem_2 : categoryOverview.getItems()) {
				DebugLogCategoryOverviewSummaryItem summaryItem = map.get(overviewItem_2.getCategory());
				if (summaryItem == null) {
					summaryItem = new DebugLogCategoryOverviewSummaryItem();
					summaryItem.setCategory(overviewItem_2.getCategory());
					map.put(overviewItem_2.getCategory(), summaryItem);
				}
				summaryItem.setExecutionTime(summaryItem.getExecutionTime() + overviewItem_2.getElapsedTime());
				totalElapsedTime += overviewItem_2.getElapsedTime();
			}

			for (DebugLogCategoryOverviewSummaryItem summaryItem : map.values()) {
				// The share is UiUtils.percentChange of this category's time against the total of
				// all runs.
				summaryItem.setExecutionTimePern(UiUtils.percentChange(summaryItem.getExecutionTime(), totalElapsedTime));
			}

			categoryOverview.setSummaryItems(Dtils.listOf(map.values()));
		}
		return this.categoryOverview;
	}

	public String getErrorLog() {
		if (this.errorLog == null) {
			// Each error line reads like "[#12 <time> TYPE] details"; lines are joined by newlines
			// with no trailing one.
			this.errorLog = entries.stream().filter(DebugLogEntry::isError)
					.map(entry -> "[#" + entry.getEventNum() + " " + entry.getTimeText() + " " + entry.getEventType()
							+ "] " + entry.getDetails())
					.collect(Collectors.joining("\n"));
		}
		return this.errorLog;
	}

	public List<DebugLogLimitItem> getLimitItems() {
		if (this.limitItems == null) {
			this.limitItems = new ArrayList<>();
			// Remembers the most recent CODE_UNIT_STARTED so each limit entry is labeled with the
			// code unit it follows; before any such entry the label is null.
			DebugLogEntry codeUnitEntry = null;
			for (DebugLogEntry entry : entries) {
				if (entry.getEventType() == LogEventType.CODE_UNIT_STARTED)
					codeUnitEntry = entry;

				if (entry.getEventType() == LogEventType.LIMIT_USAGE_FOR_NS) {
					DebugLogLimitItem item = parseLimitText(entry, codeUnitEntry == null ? null : codeUnitEntry.getDetails3(),
							entry.getDetails());
					limitItems.add(item);
				}
			}
		}
		return limitItems;
	}

	private Pattern limitLinePattern;

	/**
	 * Builds one root item for the limit entry, with one child per line of the form "name: used
	 * out of max".
	 */
	private DebugLogLimitItem parseLimitText(DebugLogEntry entry, String codeUnit, String text) {
		// Recompiled on every call and kept in the field.
		limitLinePattern = Pattern.compile("(.*): ([0-9]*) out of ([0-9]*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		List<DebugLogLimitItem> list = new ArrayList<>();
		for (String line : text.split("\n")) {
			if (Dtils.isBlank(line))
				continue;
			// Skips lines the pattern could not match before trying the regex.
			if (!line.contains("out of"))
				continue;

			Matcher matcher = limitLinePattern.matcher(line.trim());
			boolean found = matcher.matches();
			if (found) {
				DebugLogLimitItem item = new DebugLogLimitItem();
				// E.g. "Number of SOQL queries: 2 out of 100" gives the name "Soql Queries", used
				// 2, max 100 and remaining 98.
				String limitName = matcher.group(1).replace("Number of", "").replace("Maximum", "").trim();
				item.setStepNum(entry.getEventNum());
				item.setCodeUnit(codeUnit);
				item.setLimitName(WordUtils.capitalizeFully(limitName));
				item.setUsed(TypeUtils.toInteger(matcher.group(2)));
				item.setMax(TypeUtils.toInteger(matcher.group(3)));
				item.setRemaining(item.getMax() - item.getUsed());
				list.add(item);
			}
		}

		DebugLogLimitItem item = new DebugLogLimitItem();
		item.setRootNode(true);
		item.setStepNum(entry.getEventNum());
		// Without a code unit name, the root label falls back to "Code Unit #" plus the event
		// number.
		item.setCodeUnit(Dtils.firstNotBlank(codeUnit, "Code Unit #" + entry.getEventNum()));
		// details1 is appended in parentheses, except "(default)", which already has them; e.g.
		// "ns1" gives " (ns1)".
		item.setCodeUnit(item.getCodeUnit() +
				(entry.getDetails1().equalsIgnoreCase("(default)") ? " (default)" : " (" + entry.getDetails1() + ")"));

		// Children are ordered by TypeUtils.compareReverse on the used percentage.
		item.setChildren(list.stream().sorted(TypeUtils.compareReverse(v -> v.getUsedPercentage()))
				.collect(Collectors.toList()));

		return item;
	}

	/**
	 * Merges another parsed log into this one. The derived lists of both logs are built by their
	 * getters before appending. The aggregate caches are dropped so the next getter recomputes
	 * them from the merged entries.
	 */
	public void add(DebugLogContent newlog) {
		// add entries
		getEntries().addAll(newlog.getEntries());
		getCallStack().addAll(newlog.getCallStack());
		getCodeUnits().addAll(newlog.getCodeUnits());
		getLimitItems().addAll(newlog.getLimitItems());

		eventTypeStats = null;
		categoryOverview = null;
		codeUnitAggregates = null;

		// add log
		rawLog = (Dtils.emptyIfNull(rawLog) + "\n" + Dtils.emptyIfNull(newlog.getRawLog())).trim();
		userDebugLog = (Dtils.emptyIfNull(userDebugLog) + "\n" + Dtils.emptyIfNull(newlog.getUserDebugLog())).trim();
		errorLog = (Dtils.emptyIfNull(errorLog) + "\n" + Dtils.emptyIfNull(newlog.getErrorLog())).trim();
	}

	/**
	 * Empties the entries and derived lists in place and resets cached views and texts to null, so
	 * the getters rebuild them on demand.
	 */
	public void clear() {
		getEntries().clear();
		getCallStack().clear();
		getCodeUnits().clear();
		getLimitItems().clear();

		eventTypeStats = null;
		categoryOverview = null;
		codeUnitAggregates = null;

		rawLog = null;
		errorLog = null;
		userDebugLog = null;
	}

	private String rawLog;

	public String getRawLog() {
		return rawLog;
	}

	public DebugLogContent setRawLog(String rawLog) {
		this.rawLog = rawLog;
		return this;
	}

	public DebugLogContent setErrorLog(String errorLog) {
		this.errorLog = errorLog;
		return this;
	}

	public DebugLogContent setUserDebugLog(String userDebugLog) {
		this.userDebugLog = userDebugLog;
		return this;
	}
}
