/*
 * Models a validation rule node. The id and name come from the line itself, while the rule text
 * and the outcome are filled in afterwards through the setters.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

/**
 * VALIDATION_RULE, e.g. "VALIDATION_RULE|03d000000000001|Require_Phone". The parser sets the
 * formula from the following VALIDATION_FORMULA and marks it passed on VALIDATION_PASS.
 */
public class ValidationRuleEntry extends DebugLogCallStackEntry {

	private String ruleId;
	private String ruleName;
	private String rule;
	/**
	 * False until setPassed is called, so a rule for which nothing was set reads as not passed.
	 */
	private boolean passed;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.ValidationRule);
		ruleId = getDetails1();
		ruleName = getDetails2();
		// For "03d000000000001|Require_Phone" the name is "Require_Phone"; a line with only the id
		// falls back to the id.
		setCodeUnitName(ruleName != null ? ruleName : ruleId);
	}

	public String getRuleId() {
		return ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getRule() {
		return rule;
	}

	public ValidationRuleEntry setRule(String rule) {
		this.rule = rule;
		return this;
	}

	public boolean isPassed() {
		return passed;
	}

	public ValidationRuleEntry setPassed(boolean passed) {
		this.passed = passed;
		return this;
	}
}
