/*
 * Callers branch on isNote instead of testing the concrete class.
 */
package com.raldefen.realfire.internal.soqlexplain.model;

/**
 * A row of the query plan table: a Plan, or a Note of a plan.
 */
public interface SoqlExplainPlanEntry {

	boolean isNote();
}
