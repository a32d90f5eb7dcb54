/*
 * Names a method node after the signature field of a METHOD_ENTRY line.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

/**
 * METHOD_ENTRY, e.g. "METHOD_ENTRY|[12]|01p000000000001|MyClass.myMethod()": details1 is the line,
 * details3 the method.
 */
public class MethodBeginEntry extends DebugLogCallStackEntry {

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Method);
		// With "[12]|01p000000000001|MyClass.myMethod()", details3 wins; when there are only two
		// fields, details2 is used.
		setCodeUnitName(getDetails3() != null ? getDetails3() : getDetails2());
	}
}
