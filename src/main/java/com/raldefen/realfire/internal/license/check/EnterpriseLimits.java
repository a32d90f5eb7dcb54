/*
 * Enterprise edition limits: each count overridden here returns Integer.MAX_VALUE as an
 * effectively unbounded cap, except parallel jobs, which are capped at 5000. Each feature flag
 * overridden here returns true, and anything not overridden is inherited from ProfessionalLimits.
 */
package com.raldefen.realfire.internal.license.check;

public class EnterpriseLimits extends ProfessionalLimits {

	@Override
	public int maxScripts() {
		// Integer.MAX_VALUE is the largest int, so no count held in an int can exceed this cap.
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxWorkspaces() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxExecutionRecords() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxSchedules() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxSavedScripts() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxTeamMembers() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxUsers() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxAgents() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxDatabases() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxDataRows() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxParallelJobs() {
		// The only finite count in this class: 5000 parallel jobs.
		return 5000;
	}

	@Override
	public int maxDashboards() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxTasks() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxSnippets() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean allowsSso() {
		// Enables single sign-on, one of the flags overridden to true here.
		return true;
	}

	@Override
	public boolean allowsTeams() {
		return true;
	}
	
	@Override
	public int maxGroups() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean allowsBackup() {
		return true;
	}

	@Override
	public boolean allowsTemplates() {
		return true;
	}

	@Override
	public boolean allowsSupport() {
		return true;
	}

	@Override
	public boolean allowsLogs() {
		return true;
	}

	@Override
	public boolean allowsDebug() {
		return true;
	}

}
