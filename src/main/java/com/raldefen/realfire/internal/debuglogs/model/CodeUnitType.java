/*
 * Kinds of execution units; constant names are used as they stand, and the declared order sets
 * ordinal().
 */
package com.raldefen.realfire.internal.debuglogs.model;

/**
 * Kind of a unit of execution shown in the call stack and the executed units table.
 */
public enum CodeUnitType {
	CodeUnit, AnonymousApex, Trigger, Method, FutureJob, Validations, Workflows, Aura, VF, VFRemote, Callout, Soql, Sosl, Dml, ValidationRule, FlowAction, Flow
}
