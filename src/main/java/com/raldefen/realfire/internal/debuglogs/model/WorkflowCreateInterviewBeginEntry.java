/*
 * Names a flow node after the last field, so "00D000000000001|300000000000001|My_Flow" shows as
 * "My_Flow" and the ids before it are not kept.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

/**
 * FLOW_CREATE_INTERVIEW_BEGIN, e.g. "FLOW_CREATE_INTERVIEW_BEGIN|00D000000000001|300000000000001|My_Flow". The last field is the name shown.
 */
public class WorkflowCreateInterviewBeginEntry extends DebugLogCallStackEntry {

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Flow);
		setCodeUnitName(WorkflowEntries.lastField(details));
	}
}
