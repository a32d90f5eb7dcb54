/*
 * isCron and isOneTime each compare identity with one constant, so exactly one holds for any
 * value.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

/**
 * How a scheduled job is triggered: repeatedly by its cron expression, or once at its one-time
 * date.
 */
public enum ScheduleType {
	cron, one_time;

	public boolean isCron() {
		return this == cron;
	}

	public boolean isOneTime() {
		return this == one_time;
	}
}
