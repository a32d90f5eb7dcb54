/*
 * Sorts a code-unit-start log line into a CodeUnitType and a display name, after the base class
 * has stored the raw details. Two separate Dtils.runQuietly blocks run in order. The first sets
 * the line number from details1, and the second picks the type and name by testing details,
 * details2 and details3 against a fixed chain of markers.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeUnitStartedEntry extends DebugLogCallStackEntry {

	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.metadata.debuglog.model.DebugLogMethodBeginEntry");

	private String method;

	public CodeUnitStartedEntry() {
	}

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);

		Dtils.runQuietly(() -> {
			// Falls back to -1 when details1 cannot be converted to an integer.
			setCodeLineNum(Dtils.tryOf(() -> TypeUtils.toInteger(getDetails1()))
					.orElse(-1));
		});

		Dtils.runQuietly(() -> {
			try {
				String classMethodDetails = getDetails();
				// The first matching branch wins, so a detail string that fits several tests gets
				// the earliest type. The exact details2 checks for aura and view state therefore
				// run before any substring test.
				if(Dtils.isBlank(classMethodDetails)) {
					this.setCodeUnitType(CodeUnitType.CodeUnit);
					this.setCodeUnitName("Code Unit");
				} else if("aura".equalsIgnoreCase(getDetails2())) {
					this.setCodeUnitType(CodeUnitType.Aura);
					this.setCodeUnitName("Aura");
				} else if ("Visualforce View State".equalsIgnoreCase(getDetails2())) {
					this.setCodeUnitType(CodeUnitType.VF);
					this.setCodeUnitName("Visualforce View State");
				} else if(classMethodDetails.contains("FutureHandler")) {
					this.setCodeUnitType(CodeUnitType.FutureJob);
					if(classMethodDetails.contains("state load")) {
						setCodeUnitName("State Load");
					} else {
						setCodeUnitName("Future Job");
					}
				} else if(classMethodDetails.contains("Validation:")) {
					this.setCodeUnitType(CodeUnitType.Validations);
					// The name is everything after the first colon; for example,
					// Validation:Account:Rule1 gives Account:Rule1.
					this.setCodeUnitName(StringUtils.substringAfter(classMethodDetails, ":"));
				} else if(classMethodDetails.contains("execute_anonymous_apex")) {
					this.setCodeUnitType(CodeUnitType.AnonymousApex);
					this.setCodeUnitName("AnonymousApex");
				} else if(classMethodDetails.contains("Workflow:")) {
					this.setCodeUnitType(CodeUnitType.Workflows);
					this.setCodeUnitName(StringUtils.substringAfter(classMethodDetails, ":"));
				} else if(classMethodDetails.contains("VFRemote:")) {
					this.setCodeUnitType(CodeUnitType.VFRemote);
					this.setCodeUnitName(StringUtils.substringAfter(classMethodDetails, "VFRemote: "));
				} else if(classMethodDetails.contains("VF:")) {
					this.setCodeUnitType(CodeUnitType.VF);
					this.setCodeUnitName(StringUtils.substringAfter(classMethodDetails, "VF: "));
				} else if(classMethodDetails.contains("trigger event")) {
					this.setCodeUnitType(CodeUnitType.Trigger);
					// The name is cut from details3 at " on ", " trigger" and " event ". For
					// example, MyTrigger on Account trigger event BeforeInsert becomes MyTrigger
					// (Account BeforeInsert).
					String triggerName = StringUtils.substringBefore(getDetails3(),
							" on ").trim();
					String sObject = StringUtils.substringBetween(getDetails3(),
							" on ", " trigger").trim();
					String triggerEvent = StringUtils.substringAfter(getDetails3(),
							" event ").trim();
					this.setCodeUnitName(triggerName + " (" + sObject + " "
							+ triggerEvent + ")");
				} else {
					// Anything that no earlier test matched is treated as a method and named by
					// details3.
					this.setCodeUnitType(CodeUnitType.Method);
					this.setCodeUnitName(getDetails3());
				}
			} catch (Exception e) {
				// A parse error goes to standard output, the stack trace and the logger. The entry
				// keeps any type or name already set before the failure; for example, the trigger
				// branch sets the type before cutting the name.
				System.out.println("Error while parsing " + details);
				e.printStackTrace();
				logger.warn(
						"Error while parsing " + details + " " + e.toString());
			}
		});
	}

	public String getMethod() {
		return method;
	}

}
