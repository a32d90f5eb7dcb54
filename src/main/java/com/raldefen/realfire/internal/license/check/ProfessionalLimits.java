/*
 * Sets the professional edition's limits by overriding counts and flags of ProLimits; any member
 * not overridden here keeps the ProLimits value. LicenseGuard maps the professional edition to
 * this class.
 */
package com.raldefen.realfire.internal.license.check;

public class ProfessionalLimits extends ProLimits{

	@Override
	public int maxScripts() {
		return 10;
	}

	@Override
	public int maxWorkspaces() {
		return 10;
	}

	@Override
	public int maxExecutionRecords() {
		// Used both as the view-record getter and the Datagrid cap; the strict check there allows
		// up to 99999 records.
		return 100000;
	}
	@Override
	public int maxSchedules() {
		return 500;
	}

	@Override
	public int maxSavedScripts() {
		return 500;
	}
	@Override
	public int maxTeamMembers() {
		return 10;
	}
	@Override
	public int maxUsers() {
		return 10;
	}

	@Override
	public int maxAgents() {
		return 10;
	}

	@Override
	public int maxDatabases() {
		return 10;
	}

	@Override
	public int maxDataRows() {
		return 100000;
	}
	
	@Override
	public int maxParallelJobs() {
		return 500;
	}

	@Override
	public int maxDashboards() {
		return 500;
	}

	@Override
	public int maxTasks() {
		return 10;
	}

	@Override
	public int maxSnippets() {
		return 5000;
	}

	@Override
	public int maxGroups() {
		return 50;
	}
	
	/**
	 * Enables backup and restore through LicenseGuard.isBackupAndRestoreEnabled.
	 */
	@Override
	public boolean allowsAudit() {
		return true;
	}
	
	@Override
	public boolean allowsAdvancedSearch() {
		return true;
	}

	/**
	 * Read by LicenseGuard.isSchemaDbEnabled, so schema DB access passes for this edition.
	 */
	@Override
	public boolean allowsAutoUpdate() {
		return true;
	}
}
