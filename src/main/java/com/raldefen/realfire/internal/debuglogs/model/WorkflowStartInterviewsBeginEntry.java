/*
 * Names a flow node after the last field; for "1", which is the only field, the name is "1".
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

/**
 * FLOW_START_INTERVIEWS_BEGIN, e.g. "FLOW_START_INTERVIEWS_BEGIN|1". The last field is the name shown.
 */
public class WorkflowStartInterviewsBeginEntry extends DebugLogCallStackEntry {

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Flow);
		setCodeUnitName(WorkflowEntries.lastField(details));
	}
}
