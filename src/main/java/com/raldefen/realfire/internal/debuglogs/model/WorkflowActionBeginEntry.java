/*
 * Names a flow action node after the last field of its details, so "09L000000000001" is used as it
 * is.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

/**
 * WF_FLOW_ACTION_BEGIN, e.g. "WF_FLOW_ACTION_BEGIN|09L000000000001". The last field is the name shown.
 */
public class WorkflowActionBeginEntry extends DebugLogCallStackEntry {

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.FlowAction);
		setCodeUnitName(WorkflowEntries.lastField(details));
	}
}
