/*
 * Enforces per-edition license limits for the application by checking the current edition's
 * EditionLimits against live counts and requested sizes. The edition comes from LicenseService on
 * every call, and the limits object is looked up in a map built once in the constructor. Live
 * counts come from the connection, dataload, favorites, saved-script and test-data services and
 * from open UI editors and views. Each require method either returns normally or throws
 * LicenseLimitException with an edition-specific message. The is/get methods expose the same
 * limits, so callers can hide or cap features without triggering an exception.
 */
package com.raldefen.realfire.internal.license.check;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.testdatagenerator.TestDataProfileManager;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.SavedScriptManager;

import java.util.List;
import java.util.Map;

public class LicenseGuard implements LicenseManager {

	/**
	 * Shared singleton used by callers and by requireFileTypeLimits; it is created eagerly when
	 * the class loads, and the private constructor prevents other instances.
	 */
	public static LicenseGuard instance = new LicenseGuard();
	/**
	 * Holds one limits object per edition, shared across all calls; it is only assigned in the
	 * constructor.
	 */
	private Map<ProductEdition, EditionLimits> limitsByEdition;

	private LicenseGuard() {

		// The essential edition is mapped to ProLimits, and ProfessionalLimits extends that class,
		// so the professional edition inherits every limit it does not override.
		limitsByEdition = Dtils.mapOf(ProductEdition.free, new FreeLimits(), ProductEdition.essential,
				new ProLimits(), ProductEdition.professional, new ProfessionalLimits(),
				ProductEdition.enterprise, new EnterpriseLimits());
	}

	public void requireFileUploadManifestGenerator() {
		String em = currentEditionName() + " edition does not have \"File Upload Manifest Generator\" feature enabled";
		requireCondition(currentLimits().allowsScheduling(), em);
	}

	public void requireViewAttachments() {
		String em = currentEditionName() + " edition does not have \"View Attachments\" feature enabled";
		requireCondition(!LicenseService.instance.isFreeEdition(), em);
	}

	public void requireViewNotes() {
		String em = currentEditionName() + " edition does not have \"View Notes\" feature enabled";
		requireCondition(!LicenseService.instance.isFreeEdition(), em);
	}

	public void requireViewRecordHistory() {
		String em = currentEditionName() + " edition does not have \"View Record History\" feature enabled";
		requireCondition(!LicenseService.instance.isFreeEdition(), em);
	}

	public void requireImportAttachments() {
		String em = currentEditionName() + " edition does not have \"Import Attachments\" feature enabled";
		requireCondition(!LicenseService.instance.isFreeEdition(), em);
	}

	public void requireExportAttachments() {
		String em = currentEditionName() + " edition does not have \"Export Attachments\" feature enabled";
		requireCondition(!LicenseService.instance.isFreeEdition(), em);
	}

	/**
	 * Checks the count after a connection exists, so reaching the limit is allowed. With a limit
	 * of 10 and 10 connections, this check passes and requireSalesforceConnectionsUnderLimit
	 * throws.
	 */
	public void requireSalesforceConnectionsWithinLimit() {

		int connectionCount = ConnectionService.instance.getConnections().size();
		int connectionLimit = currentLimits().maxScripts();

		requireCondition(connectionCount <= connectionLimit,
				currentEditionName() + " edition allows maximum " + connectionLimit
						+ " Salesforce Connections to be created. Please delete the connections which are not being used and then try again.");
	}

	/**
	 * Strict comparison for use before creating a connection: 9 existing with a limit of 10
	 * passes, which leaves room for exactly one more.
	 */
	public void requireSalesforceConnectionsUnderLimit() {

		int connectionCount = ConnectionService.instance.getConnections().size();
		int connectionLimit = currentLimits().maxScripts();

		requireCondition(connectionCount < connectionLimit,
				currentEditionName() + " edition allows maximum " + connectionLimit
						+ " Salesforce Connections to be created. Please delete the connections which are not being used and then try again.");
	}

	public void requireSearchFields() {
		String em = currentEditionName() + " edition does not have \"Search Fields\" feature enabled";
		requireCondition(currentLimits().allowsApi(), em);
	}

	public void requireDataloadsWithinLimit() {
		
		List<?> dataloads=null;
		int limit = currentLimits().maxTeamMembers();
		// A limit of zero means the edition lacks the feature entirely, so it gets its own message
		// and the dataload list is never fetched.
		if(limit==0) {
			String em = currentEditionName() + " edition does not have Dataloads feature enabled";
			throw new LicenseLimitException(em);
		}
		
		dataloads = DataloadService.instance.getDataloads();
		// The strict comparison leaves room for the one about to be created. With the professional
		// limit of 10, 9 existing dataloads pass and 10 throw.
		requireCondition(dataloads.size() < limit,
				currentEditionName() + " edition allows maximum " + limit
						+ " Dataloads to be created. Please delete the Dataloads which are not being used and then try again.");
	}

	public void requireQueryEditorsWithinLimit() {

		// Counts open editors by their editor id string, so renaming that id in the UI would make
		// the count zero and silently lift the limit.
		int editorCount = UiUtils.findEditorReferences("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor").size();
		int editorLimit = currentLimits().maxUsers();

		requireCondition(editorCount < editorLimit,
				currentEditionName() + " edition allows maximum " + editorLimit
						+ " Query Editors to be opened at a time. Please close the editors which are not being used and then try again.");
	}

	public void requireRestExplorersWithinLimit() {

		int editorCount = UiUtils.findEditorReferences("com.raldefen.realfire.ui.editor.restexp.RestExplorer").size();
		int editorLimit = currentLimits().maxUsers();

		requireCondition(editorCount < editorLimit,
				currentEditionName() + " edition allows maximum " + editorLimit
						+ " Rest Explorers to be opened at a time. Please close the explorers which are not being used and then try again.");
	}

	public void requireApexEditorsWithinLimit() {

		int editorCount = UiUtils.findEditorReferences("com.raldefen.ui.editor.apexeditor.ApexEditor").size();
		int editorLimit = currentLimits().maxUsers();

		requireCondition(editorCount < editorLimit,
				currentEditionName() + " edition allows maximum " + editorLimit
						+ " Apex Editors to be opened at a time. Please close the editors which are not being used and then try again.");
	}

	/**
	 * Counts loadDataloads (all stored dataloads) and allows equality, unlike the pre-creation check above, which
	 * counts getDataloads and uses <.
	 */
	public void requireDataloadCountWithinLimit() {

		int dlCount = DataloadService.instance.loadDataloads().size();
		int dlLimit = currentLimits().maxTeamMembers();

		requireCondition(dlCount <= dlLimit,
				currentEditionName() + " edition allows maximum " + dlLimit
						+ " Dataloads to be created. Please delete the Dataloads which are not being used and then try again.");
	}

	/**
	 * The dataload limit is read fresh on each call, so an edition change applies at once; the
	 * same holds for every getter below.
	 */
	public int getDataloadLimit() {
		return currentLimits().maxTeamMembers();
	}

	public int getMaxFetchRows() {

		return currentLimits().maxSchedules();
	}

	public int getMaxScripts() {

		return currentLimits().maxSavedScripts();
	}

	public int getMaxViewRecords() {

		return currentLimits().maxExecutionRecords();
	}

	public boolean isSearchFieldsEnabled() {

		return currentLimits().allowsExport();
	}

	public boolean isSoqlEditingEnabled() {

		return currentLimits().allowsMetrics();
	}

	public boolean isCsvEditingEnabled() {

		return currentLimits().allowsCollaboration();
	}

	/**
	 * Resolves limits on every call rather than caching them, so a license change in
	 * LicenseService takes effect immediately. If looking up the edition throws, a new FreeLimits
	 * is returned, so checks fall back to the most restrictive limits rather than failing.
	 */
	public EditionLimits currentLimits() {
		try {
			return limitsByEdition.get(currentEdition());

		} catch (Exception e) {
			return new FreeLimits();
		}
	}

	/**
	 * The edition always comes from LicenseService, never from state stored here.
	 */
	private ProductEdition currentEdition() {
		return LicenseService.instance.getEdition();
	}

	/**
	 * The product name prefixes every user-facing message, for example "<name> edition allows
	 * maximum 10 ...".
	 */
	private String currentEditionName() {
		return LicenseService.instance.getProductName();
	}

	/**
	 * Despite the "Search Fields" naming, this gates on isSearchFieldsEnabled, which reads
	 * allowsExport from the current limits.
	 */
	public void requireRecordCountViewing() {
		if (!isSearchFieldsEnabled()) {
			String m = currentEditionName()
					+ " edition does not allow viewing record count of all sobjects. You can view record count of individual sobject.";
			throw new LicenseLimitException(m);
		}
	}

	public void requireCsvEditing() {
		if (!isCsvEditingAllowed()) {

			String m = currentEditionName() + " edition doesn't allow editing or creating new csv files";
			throw new LicenseLimitException(m);
		}
	}

	/**
	 * Blocked only in the free edition; every other edition passes, unlike
	 * requirePackageXmlEditingProfessional, which needs professional or enterprise.
	 */
	public void requirePackageXmlEditing() {
		if (isPackageXmlRestricted()) {
			String m = currentEditionName()
					+ " edition doesn't allow creating or editing package.xml files. That feature is available in Essential edition";
			throw new LicenseLimitException(m);
		}
	}

	public void requireScriptsWithinLimit() {

		int scriptCount = SavedScriptManager.instance.getAllScripts().size();
		int scriptLimit = currentLimits().maxSavedScripts();

		// Strict comparison, so with the professional limit of 500, saving is refused once 500
		// scripts exist.
		requireCondition(scriptCount < scriptLimit,
				currentEditionName() + " edition allows maximum " + scriptLimit
						+ " Scripts to be saved. Please remove the scripts which are not being used and then try again.");
	}

	/**
	 * Dispatches on the file suffix: ".apex" checks the Apex editor count and ".sfsql" checks the
	 * Query editor count. Any other name passes without a check, and name must be non-null.
	 */
	public void requireFileTypeLimits(String name) {

		if (name.endsWith(".apex")) {
			instance.requireApexEditorsWithinLimit();

		}
		if (name.endsWith(".sfsql")) {
			instance.requireQueryEditorsWithinLimit();
		}
	}

	public void requireBatchSizeWithinLimit(int batchSize) {

		int limit = currentLimits().maxWorkspaces();

		// Inclusive comparison: with the professional limit of 10, a batch size of 10 passes and
		// 11 throws.
		requireCondition(batchSize <= limit,
				currentEditionName() + " edition allows maximum " + limit
						+ " batches to be fetched at a time. Please choose another batch size and try again.");
	}

	public void requireDatagridRecordsWithinLimit(int recordCount) {

		int limit = currentLimits().maxExecutionRecords();

		// Strict comparison: with the professional limit of 100000, exactly 100000 records throw,
		// so at most 99999 can be shown.
		requireCondition(recordCount < limit, currentEditionName() + " edition allows maximum " + limit
				+ " records to be viewed in the Datagrid.");
	}

	public boolean isSoqlEditingAvailable() {
		return currentLimits().allowsPlugins();
	}

	public boolean isCsvEditingAllowed() {
		return currentLimits().allowsCloud();
	}

	public int getMaxCsvRows() {

		return currentLimits().maxDataRows();
	}

	public void requireSoqlEditing() {
		String m = currentEditionName() + " edition does not have Soql editing functionality enabled";
		requireCondition(currentLimits().allowsPlugins(), m);
	}

	public void requireSoqlResultsViewsWithinLimit() {
		// View count is looked up by view id; pinned or unpinned instances all count toward the
		// limit, as the message suggests.
		int soqlResultsViewCount = UiUtils.findViewReferences("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView")
				.size();
		int soqlResultsViewLimit = currentLimits().maxAgents();

		requireCondition(soqlResultsViewCount < soqlResultsViewLimit,
				currentEditionName() + " edition allows maximum " + soqlResultsViewLimit
						+ " Soql Results Views to be opened at a time. Please close the views which are not being used or unpin some of the views so they can be reused.");
	}

	public void requireSoslResultsViewsWithinLimit() {
		int soslResultsViewCount = UiUtils.findViewReferences("com.raldefen.realfire.ui.view.soslresult.SoslResultsView")
				.size();
		int soslResultsViewLimit = currentLimits().maxDatabases();

		requireCondition(soslResultsViewCount < soslResultsViewLimit,
				currentEditionName() + " edition allows maximum " + soslResultsViewLimit
						+ " Sosl Results Views to be opened at a time. Please close the views which are not being used or unpin some of the views so they can be reused.");
	}

	public void requireSchemaDb() {
		// Gates on edition rank, whereas requireSchemaDbAccess gates on the allowsAutoUpdate flag
		// of the limits; the two can differ for editions whose limits set that flag differently.
		requireCondition(isProfessionalOrAbove(), "Schema DB feature is available in Professional+ Editions");
	}

	public void requireCsvRowsWithinLimit(int rowCount) {

		int limit = currentLimits().maxDataRows();

		requireCondition(false, currentEditionName() + " edition allows maximum " + limit + " Csv rows to be opened.");
	}

	public void requireFavoritesWithinLimit() {

		int favCount = FavoritesManager.INSTANCE.getItems().size();
		int favLimit = currentLimits().maxDashboards();

		// Strict comparison, so with the professional limit of 500, a 501st favorite is refused.
		requireCondition(favCount < favLimit, currentEditionName() + " edition allows maximum " + favLimit
				+ " favorites to be created. Please remove the favorites which are not being used and then try again.");

	}

	public int getMaxFavorites() {

		return currentLimits().maxDashboards();
	}

	public int getMaxTestDataGenerators() {

		return currentLimits().maxTasks();
	}

	public void requireTestDataGeneratorsWithinLimit() {

		List<?> profiles = null;
		int limit = currentLimits().maxTasks();
		// As with dataloads, a zero limit means the feature is absent, and profiles are not loaded
		// in that case.
		if (limit == 0) {
			String em = currentEditionName() + " edition does not have [Test Data Generator] feature enabled";
			throw new LicenseLimitException(em);
		}

		profiles = TestDataProfileManager.INSTANCE.loadProfiles();
		requireCondition(profiles.size() < limit,
				currentEditionName() + " edition allows maximum " + limit
						+ " Test Data Generators to be created. Please delete the Test Data profiles which are not being used and then try again.");

	}

	public void requireTestDataRecordsWithinLimit(int reqRecordCount) {

		int recordCountLimit = currentLimits().maxSnippets();

		// Inclusive comparison: with the professional limit of 5000, requesting 5000 records
		// passes and 5001 throws.
		requireCondition(reqRecordCount <= recordCountLimit,
				currentEditionName() + " edition allows maximum " + recordCountLimit
						+ " Test Data records to be generated. Please enter record count less than this limit and try again");

	}

	public void requireDataloadMultiStep() {
		requireCondition(currentLimits().allowsTeams(),
				currentEditionName() + " edition does not have [Dataload Multi Step] feature enabled.");
	}

	public void requireDataloadDmlStatements() {
		requireCondition(isDataloadDmlEnabled(),
				currentEditionName() + " edition does not have [Dataload Type - Dml Statements] feature enabled.");
	}

	public void requireDataloadFileSplit() {
		requireCondition(isDataloadFileSplitEnabled(),
				currentEditionName() + " edition does not have [Dataload Type - File Split] feature enabled.");
	}

	public void requireDataloadLookupConfig() {
		requireCondition(currentLimits().allowsSso(),
				currentEditionName() + " edition does not have [Dataload Lookup Config] feature enabled.");
	}

	public void requireBackupAndRestore() {
		requireCondition(isBackupAndRestoreEnabled(),
				currentEditionName() + " edition does not have [Backup and Restore] feature enabled.");
	}

	public boolean isBackupAndRestoreEnabled() {
		return currentLimits().allowsAudit();
	}

	public boolean isDataloadDmlEnabled() {
		return currentLimits().allowsBackup();
	}

	public boolean isDataloadFileSplitEnabled() {
		return currentLimits().allowsTemplates();
	}

	public boolean isAdvancedCsvEnabled() {
		return currentLimits().allowsReports();
	}

	public int getMaxBatchRows() {
		return currentLimits().maxGroups();
	}

	public void requireDmlUpdateDelete() {
		requireCondition(currentLimits().allowsSupport(),
				"DML Update or DML Delete features are available in Enterprise edition");
	}

	public void requireToolingObjectQuery() {
		requireCondition(currentLimits().allowsMetrics(),
				"Querying Tooling Objects feature is available in Essential+ editions");
	}

	public boolean isRestExplorerEnabled() {

		return currentLimits().allowsLogs();
	}

	public boolean isQueryEditorEnabled() {

		return currentLimits().allowsDebug();
	}

	/**
	 * Restriction depends only on whether LicenseService reports the free edition, not on the
	 * limits object.
	 */
	public boolean isPackageXmlRestricted() {

		return LicenseService.instance.isFreeEdition();
	}

	public boolean isPackageXmlAllowed() {
		return !isPackageXmlRestricted();
	}

	public int getMaxDataloadLookups() {
		return currentLimits().maxParallelJobs();
	}

	public boolean isEnterpriseEdition() {

		if (LicenseService.instance.getEdition() == ProductEdition.enterprise) {
			return true;
		}

		return false;
	}

	/**
	 * Compares editions directly, so essential and free return false regardless of their limit
	 * flags.
	 */
	public boolean isProfessionalOrAbove() {

		if (LicenseService.instance.getEdition() == ProductEdition.professional
				|| isEnterpriseEdition()) {
			return true;
		}
		return false;
	}

	public boolean isDebugLogsEnabled() {

		return currentLimits().allowsAdvancedSearch();
	}

	public void requireDebugLogs() {
		
		requireCondition(isDebugLogsEnabled(), "Debug Logs feature is available in Professional+ editions");
	}

	public void requirePackageXmlEditingProfessional() {

		requireCondition(isProfessionalOrAbove(), "Package Xmls editing feature is available in Professional+ editions");
	}

	public boolean isSchemaDbEnabled() {

		return currentLimits().allowsAutoUpdate();
	}

	/**
	 * Unlike requireSchemaDb, this consults the limits flag, so it follows whatever the current
	 * edition's limits class returns.
	 */
	public void requireSchemaDbAccess() {

		requireCondition(isSchemaDbEnabled(), "Schema DB feature is available in Professional+ Editions");
	}
	
	/**
	 * Central failure point: every require method throws through here, and since no method
	 * declares it, LicenseLimitException must be unchecked.
	 */
	private void requireCondition(boolean cond, String em) {
		if (!cond) {
			throw new LicenseLimitException(em);
		}
	}
}
