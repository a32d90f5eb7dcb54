/*
 * A read-only contract: the int methods return counts and the boolean methods say whether a
 * feature is on. There are no defaults, so every edition implementation must answer all of them,
 * and adding a method here breaks each implementation until it does.
 */
package com.raldefen.realfire.internal.license.check;

/**
 * Counts and feature flags of one product edition. The method names do not tell what each one
 * limits: LicenseGuard reads them under the names of the features it gates.
 */
public interface EditionLimits {
	int maxScripts();

	int maxWorkspaces();

	int maxExecutionRecords();

	int maxSchedules();

	int maxSavedScripts();

	boolean allowsCollaboration();

	int maxTeamMembers();

	int maxUsers();

	boolean allowsExport();

	boolean allowsScheduling();

	boolean allowsApi();

	boolean allowsPlugins();

	boolean allowsCloud();

	int maxAgents();

	int maxDatabases();

	int maxDataRows();

	int maxParallelJobs();

	int maxDashboards();

	int maxTasks();

	int maxSnippets();

	boolean allowsSso();

	boolean allowsTeams();

	int maxGroups();

	boolean allowsReports();

	boolean allowsAudit();

	boolean allowsBackup();

	boolean allowsTemplates();

	boolean allowsSupport();

	boolean allowsMetrics();

	boolean allowsLogs();

	boolean allowsDebug();

	boolean allowsCustomBranding();

	boolean allowsAdvancedSearch();

	boolean allowsAutoUpdate();
}
