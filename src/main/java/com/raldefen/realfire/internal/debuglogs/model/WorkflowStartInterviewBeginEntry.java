/*
 * Names a flow node after the last field of its details, so "1b2c3|My_Flow" shows as "My_Flow".
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

/**
 * FLOW_START_INTERVIEW_BEGIN, e.g. "FLOW_START_INTERVIEW_BEGIN|1b2c3|My_Flow". The last field is the name shown.
 */
public class WorkflowStartInterviewBeginEntry extends DebugLogCallStackEntry {

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Flow);
		setCodeUnitName(WorkflowEntries.lastField(details));
	}
}
