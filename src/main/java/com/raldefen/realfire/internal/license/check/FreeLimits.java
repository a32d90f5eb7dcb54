/*
 * Free edition limits for EditionLimits: small fixed counts, with every feature flag returning
 * false. ProLimits extends this class, so any method it does not override falls back to these
 * values.
 */
package com.raldefen.realfire.internal.license.check;

public class FreeLimits implements EditionLimits {
	@Override
	public int maxScripts() {
		return 1;
	}

	@Override
	public int maxWorkspaces() {
		return 1;
	}

	@Override
	public int maxExecutionRecords() {
		// 2_000 uses Java's digit-separator syntax and equals 2000, the same cap as maxDataRows.
		return 2_000;
	}

	@Override
	public int maxSchedules() {
		// A cap of 0 permits no schedules at all, in line with allowsScheduling returning false.
		return 0;
	}

	@Override
	public int maxSavedScripts() {
		return 0;
	}

	@Override
	public boolean allowsCollaboration() {
		return false;
	}

	@Override
	public int maxTeamMembers() {
		return 0;
	}

	@Override
	public int maxUsers() {
		// One user, one agent, one database, one script and one workspace.
		return 1;
	}

	@Override
	public boolean allowsExport() {
		return false;
	}

	@Override
	public boolean allowsScheduling() {
		return false;
	}

	@Override
	public boolean allowsApi() {
		return false;
	}

	@Override
	public boolean allowsPlugins() {
		return false;
	}

	@Override
	public boolean allowsCloud() {
		return false;
	}

	@Override
	public int maxAgents() {
		return 1;
	}

	@Override
	public int maxDatabases() {
		return 1;
	}

	@Override
	public int maxDataRows() {
		return 2_000;
	}

	@Override
	public int maxParallelJobs() {
		// Zero parallel jobs, as with dashboards, tasks, snippets, groups and team members.
		return 0;
	}

	@Override
	public int maxDashboards() {
		return 0;
	}

	@Override
	public int maxTasks() {
		return 0;
	}

	@Override
	public int maxSnippets() {
		return 0;
	}

	@Override
	public boolean allowsSso() {
		return false;
	}

	@Override
	public boolean allowsTeams() {
		return false;
	}
	
	@Override
	public int maxGroups() {
		return 0;
	}

	@Override
	public boolean allowsReports() {
		return false;
	}

	@Override
	public boolean allowsAudit() {
		return false;
	}

	@Override
	public boolean allowsBackup() {
		return false;
	}

	@Override
	public boolean allowsTemplates() {
		return false;
	}

	@Override
	public boolean allowsSupport() {
		return false;
	}

	@Override
	public boolean allowsMetrics() {
		return false;
	}

	@Override
	public boolean allowsLogs() {
		return false;
	}

	@Override
	public boolean allowsDebug() {
		return false;
	}

	@Override
	public boolean allowsCustomBranding() {
		return false;
	}

	@Override
	public boolean allowsAdvancedSearch() {
		return false;
	}

	@Override
	public boolean allowsAutoUpdate() {
		return false;
	}
	
}
