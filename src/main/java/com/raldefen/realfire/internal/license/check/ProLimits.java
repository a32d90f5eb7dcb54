/*
 * Pro edition limits layered on FreeLimits: most counts rise to 4, 50 or 50,000, and the feature
 * flags overridden here return true. Methods it does not override, such as allowsSso, allowsTeams,
 * allowsBackup, allowsSupport, allowsLogs and allowsDebug, keep FreeLimits' false.
 */
package com.raldefen.realfire.internal.license.check;

public class ProLimits extends FreeLimits {

	@Override
	public int maxScripts() {
		return 4;
	}

	@Override
	public int maxWorkspaces() {
		return 4;
	}

	@Override
	public int maxExecutionRecords() {
		// 50_000 equals 50000, the same cap as maxDataRows.
		return 50_000;
	}

	@Override
	public int maxSchedules() {
		return 50;
	}

	@Override
	public int maxSavedScripts() {
		return 50;
	}

	@Override
	public boolean allowsCollaboration() {
		return true;
	}

	/**
	 * Kept at 0 as in FreeLimits, even though allowsCollaboration returns true here.
	 */
	@Override
	public int maxTeamMembers() {
		return 0;
	}

	@Override
	public int maxUsers() {
		return 4;
	}

	@Override
	public boolean allowsExport() {
		return true;
	}

	@Override
	public boolean allowsScheduling() {
		return true;
	}

	@Override
	public boolean allowsApi() {
		return true;
	}

	@Override
	public boolean allowsPlugins() {
		return true;
	}

	@Override
	public boolean allowsCloud() {
		return true;
	}

	@Override
	public int maxAgents() {
		return 4;
	}

	@Override
	public int maxDatabases() {
		return 4;
	}

	@Override
	public int maxDataRows() {
		return 50_000;
	}

	@Override
	public int maxParallelJobs() {
		return 50;
	}

	@Override
	public int maxDashboards() {
		return 50;
	}

	@Override
	public int maxTasks() {
		// Tasks and snippets stay at 0, matching FreeLimits.
		return 0;
	}

	@Override
	public int maxSnippets() {
		return 0;
	}
	
	@Override
	public int maxGroups() {
		// Groups rise from 0 in FreeLimits to 5.
		return 5;
	}

	@Override
	public boolean allowsReports() {
		return true;
	}

	@Override
	public boolean allowsMetrics() {
		return true;
	}

	@Override
	public boolean allowsCustomBranding() {
		return true;
	}

}
