/*
 * Wraps a Salesforce Metadata API client for one connection: it describes and lists metadata
 * types, deploys zip packages and polls until they finish, retrieves components into an extracted
 * directory, and reads, renames and looks up single components. Deploys go through startDeploy,
 * which submits the zip and hands the returned id to deployFromPath. Retrieves start from
 * resources, a member map or a package manifest and all reach retrieveUnpackaged, which builds a
 * RetrieveRequest, polls it in pollRetrieve and unpacks the returned zip. Both polling loops grow
 * their waits with backoffMs, report to the progress monitor, pass intermediate results to
 * optional callbacks and throw a SystemException once the poll limit is passed. The describe
 * result and per-type listings are cached on the instance after first use, while the job counters
 * are static and shared by all instances.
 */
package com.raldefen.realfire.internal.connection.metadata;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;
import com.raldefen.realfire.internal.ui.ListMultiMap;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.api.ApiExecutorBase;
import com.raldefen.realfire.internal.connection.api.MetadataApiClient;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataRetrieveException;
import com.raldefen.realfire.internal.connection.model.DescribeMetadataResult;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.CancelDeployResult;
import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployProblemType;
import com.sforce.soap.metadata.DescribeMetadataObject;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveMessage;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.SaveResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class MetadataHandler implements MetadataConnection {

	private static final Logger log = LoggerFactory.getLogger(MetadataHandler.class);

	/**
	 * Counts retrieve jobs started by pollRetrieve across every handler instance, since the field
	 * is static; the number only appears in the completion log line.
	 */
	private static int retrieveJobCount = 0;
	/**
	 * Counts deployFromPath calls across every handler instance; like the retrieve counter it only
	 * feeds the completion log line.
	 */
	private static int deployJobCount = 0;

	private SalesforceConnection connection;
	private MetadataApiClient apiClient;

	/**
	 * Receives the known and unknown type infos built by describeMetadata.
	 */
	private MetadataTypeValidator requestState = new MetadataTypeValidator();

	/**
	 * Cache for findResource holding the listing of each type already looked up; it is kept even
	 * when empty, so that type is not listed again.
	 */
	private Map<MetadataType, List<MetadataResource>> typeResources = new HashMap<>();
	/**
	 * Same cache keyed by type name, a slash and full name, e.g. "StandardValueSet/CaseOrigin"; it
	 * is filled only together with typeResources.
	 */
	private Map<String, MetadataResource> resourcesByKey = new StringMap();

	/**
	 * Set by the first describeMetadata call and returned unchanged afterwards; nothing in this
	 * class clears it.
	 */
	private DescribeMetadataResult describeResult;

	public MetadataHandler(SalesforceConnection conn, MetadataApiClient metadataApiClient) {
		connection = conn;
		apiClient = metadataApiClient;
	}

	/**
	 * Describes the org's metadata once per handler at the session's API version; later calls
	 * return the cached result without an API call.
	 */
	public DescribeMetadataResult describeMetadata() {
		if (describeResult == null) {

			com.sforce.soap.metadata.DescribeMetadataResult result = apiClient
					.describeMetadata(connection.getSession().getVersion());

			List<MetadataTypeInfo> unknownTypes = new ArrayList<>();
			List<MetadataTypeInfo> knownTypes = new ArrayList<>();

			List<MetadataType> types = new ArrayList<>();
			// Types whose XML name MetadataType does not recognise go only to unknownTypes; they
			// never reach the returned type list.
			for (DescribeMetadataObject t : result.getMetadataObjects()) {
				if (!MetadataType.isValid(t.getXmlName())) {
					unknownTypes.add(toTypeInfo(t));
				} else {
					knownTypes.add(toTypeInfo(t));
					types.add(MetadataType.valueOf(t.getXmlName()));
				}
			}

			// Add child types
			for (MetadataType t : Dtils.listOf(types)) {
				// Child types of each recognised type are appended by name. Duplicates are not
				// removed here or by the later sort, so a child type named under two parents
				// appears twice.
				if (!t.getInfo().getChildren().isEmpty()) {
					types.addAll(t.getInfo().getChildren().stream().map((c) -> MetadataType.valueOf(c.getName()))
							.collect(Collectors.toList()));
				}
				// Foldered types also add their folder type so it is listed alongside them.
				if (t.isFolderedType()) {
					types.add(t.getFolderType());
				}
			}

			// Validation is handed to UiUtils.createJob wrapped in Dtils.runQuietly rather than
			// called inline, so describeMetadata does not wait for its outcome here.
			UiUtils.createJob("Processing Metadata Type Mismatches...",
					(m) -> Dtils.runQuietly(() -> requestState.validate(connection, knownTypes, unknownTypes)));

			DescribeMetadataResult r = new DescribeMetadataResult();
			// An empty namespace from the API is stored as null.
			r.setOrgNamespace(Dtils.nullIfEmpty(result.getOrganizationNamespace()));
			r.setTestRequired(result.getTestRequired());
			r.setPartialSaveAllowed(result.getPartialSaveAllowed());
			r.setRetrievedAt(ZonedDateTime.now());

			// Sort & set all types - only if not null
			List<MetadataType> types2 = types;
			// Nulls are dropped and the rest sorted by MetadataType's natural order before the
			// list is stored.
			if (types2 != null) {
				types2 = types2.stream().filter(Objects::nonNull).sorted().collect(Collectors.toList());
			}

			r.setTypes(types2);

			this.describeResult = r;

		}
		return describeResult;
	}

	/**
	 * Builds type info from one API describe entry and enriches it from reference data. Each child
	 * XML name gets its own info, linked to this parent by name and by reference, with reference
	 * data applied the same way.
	 */
	private MetadataTypeInfo toTypeInfo(DescribeMetadataObject t) {
		MetadataTypeInfo info = new MetadataTypeInfo().setFolder(t.getDirectoryName()).setInFolders(t.getInFolder())
				.setHasMetaXml(t.getMetaFile()).setName(t.getXmlName()).setExtn(t.getSuffix());

		applyRefData(info);
		for (String child : t.getChildXmlNames()) {
			MetadataTypeInfo childInfo = new MetadataTypeInfo();
			childInfo.setName(child);
			childInfo.setParentName(info.getName());
			childInfo.setParent(info);
			applyRefData(childInfo);
		}

		return info;
	}

	/**
	 * Copies wildcard support, deprecation, documentation, labels and the single-file flag from
	 * SfdcRefData, but only when the name is a MetadataType the code knows; other names keep only
	 * what the API supplied.
	 */
	private void applyRefData(MetadataTypeInfo info) {
		if (MetadataType.isValid(info.getName())) {
			MetadataTypeInfo apiMetaInfo = SfdcRefData.INSTANCE.getMetadataType(info.getName());
			info.setSupportsWildCards(apiMetaInfo.isSupportsWildCards());
			info.setDeprecated(apiMetaInfo.isDeprecated());
			info.setDocumentation(apiMetaInfo.getDocumentation());
			info.setLabel(apiMetaInfo.getLabel());
			info.setPluralLabel(apiMetaInfo.getPluralLabel());
			info.setSingleFile(apiMetaInfo.isSingleFile());

		}

	}

	/**
	 * Lists all members of given type.
	 * 
	 * @param type of metadata
	 * @return list of resources for given type
	 */
	public List<MetadataResource> listMetadataOfType(MetadataType type) {
		// Wraps the one type in a list so the multi-type path handles it, including the
		// StandardValueSet special case.
		return listMetadataOfTypes(Dtils.listOf(type));
	}

	public List<MetadataResource> listMetadataOfTypes(List<MetadataType> types) {

		// Each type becomes a request with no folder, so toListQuery leaves the folder unset.
		List<MetadataListReq> reqs = types.stream().map((type) -> new MetadataListReq(type)).collect(Collectors.toList());
		return listMetadataByRequests(reqs);
	}

	/**
	 * Lists members for all requests in one listMetadata call; StandardValueSet requests never go
	 * to the API and are answered from the fixed list below.
	 */
	public List<MetadataResource> listMetadataByRequests(List<MetadataListReq> reqs) {

		try {

			List<MetadataListReq> reqFiltered = reqs.stream().filter((r) -> r.getType() != MetadataType.StandardValueSet)
					.collect(Collectors.toList());

			List<MetadataResource> resources = new ArrayList<>();

			// When every request was StandardValueSet the API is not called and resources starts
			// empty.
			if (!reqFiltered.isEmpty()) {
				ListMetadataQuery[] queries = reqFiltered.stream().map(this::toListQuery)
						.toArray(i -> new ListMetadataQuery[i]);

				// Results whose type MetadataType does not know are logged and dropped, as is any
				// entry for which createMetadataResource returns null.
				resources = Arrays.asList(apiClient.listMetadata(queries, connection.getSession().getVersion())).stream()
						.filter((r1) -> {

							if (!MetadataType.isValid(r1.getType())) {
								log.warn("*** Metadata type " + r1.getType()
										+ " is not supported in current version of Realfire so ignoring the resource "
										+ r1.getFullName());
								return false;
							}
							return true;
						}).map(MetadataUtils::createMetadataResource).filter(Objects::nonNull)
						.collect(Collectors.toList());
			}

			// A size difference means at least one StandardValueSet request was removed; the fixed
			// list is appended once however many such requests there were.
			if (reqs.size() != reqFiltered.size()) {
				// hard coded list value
				List<MetadataResource> standardValueSetList = Dtils.listOf(
						new MetadataResource(MetadataType.StandardValueSet, "AccountContactMultiRoles"),
						new MetadataResource(MetadataType.StandardValueSet, "AccountContactRole"),
						new MetadataResource(MetadataType.StandardValueSet, "AccountOwnership"),
						new MetadataResource(MetadataType.StandardValueSet, "AccountRating"),
						new MetadataResource(MetadataType.StandardValueSet, "AccountType"),
						new MetadataResource(MetadataType.StandardValueSet, "AssetStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "CampaignMemberStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "CampaignStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "CampaignType"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseContactRole"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseOrigin"),
						new MetadataResource(MetadataType.StandardValueSet, "CasePriority"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseReason"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseType"),
						new MetadataResource(MetadataType.StandardValueSet, "ContactRole"),
						new MetadataResource(MetadataType.StandardValueSet, "ContractContactRole"),
						new MetadataResource(MetadataType.StandardValueSet, "ContractStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "EntitlementType"),
						new MetadataResource(MetadataType.StandardValueSet, "EventSubject"),
						new MetadataResource(MetadataType.StandardValueSet, "EventType"),
						new MetadataResource(MetadataType.StandardValueSet, "FiscalYearPeriodName"),
						new MetadataResource(MetadataType.StandardValueSet, "FiscalYearPeriodPrefix"),
						new MetadataResource(MetadataType.StandardValueSet, "FiscalYearQuarterName"),
						new MetadataResource(MetadataType.StandardValueSet, "FiscalYearQuarterPrefix"),
						new MetadataResource(MetadataType.StandardValueSet, "IdeaCategory"),
						new MetadataResource(MetadataType.StandardValueSet, "IdeaMultiCategory"),
						new MetadataResource(MetadataType.StandardValueSet, "IdeaStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "IdeaThemeStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "Industry"),
						new MetadataResource(MetadataType.StandardValueSet, "LeadSource"),
						new MetadataResource(MetadataType.StandardValueSet, "LeadStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "OpportunityCompetitor"),
						new MetadataResource(MetadataType.StandardValueSet, "OpportunityStage"),
						new MetadataResource(MetadataType.StandardValueSet, "OpportunityType"),
						new MetadataResource(MetadataType.StandardValueSet, "OrderType"),
						new MetadataResource(MetadataType.StandardValueSet, "PartnerRole"),
						new MetadataResource(MetadataType.StandardValueSet, "Product2Family"),
						new MetadataResource(MetadataType.StandardValueSet, "QuestionOrigin"),
						new MetadataResource(MetadataType.StandardValueSet, "QuickTextCategory"),
						new MetadataResource(MetadataType.StandardValueSet, "QuickTextChannel"),
						new MetadataResource(MetadataType.StandardValueSet, "QuoteStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "RoleInTerritory"),
						new MetadataResource(MetadataType.StandardValueSet, "SalesTeamRole"),
						new MetadataResource(MetadataType.StandardValueSet, "Salutation"),
						new MetadataResource(MetadataType.StandardValueSet, "ServiceContractApprovalStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "SocialPostClassification"),
						new MetadataResource(MetadataType.StandardValueSet, "SocialPostEngagementLevel"),
						new MetadataResource(MetadataType.StandardValueSet, "SocialPostReviewedStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "SolutionStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "TaskPriority"),
						new MetadataResource(MetadataType.StandardValueSet, "TaskStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "TaskSubject"),
						new MetadataResource(MetadataType.StandardValueSet, "TaskType"),
						new MetadataResource(MetadataType.StandardValueSet, "WorkOrderLineItemStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "WorkOrderPriority"),
						new MetadataResource(MetadataType.StandardValueSet, "WorkOrderStatus"));

				// Each entry gets the file path a retrieve would use, e.g. "CaseOrigin" becomes
				// "standardValueSets/CaseOrigin.standardValueSet".
				for (MetadataResource m : standardValueSetList) {
					m.setFileName("standardValueSets/" + m.getName() + ".standardValueSet");
				}

				// StandardValueSet is not listed through the API so add all known values
				resources.addAll(standardValueSetList);

			}

			return resources;

		} catch (Throwable t) {
			// An INVALID_TYPE error turns the whole call into an empty list, dropping any
			// StandardValueSet entries too; a null message counts as empty, and every other error
			// is rethrown unchanged.
			if (Dtils.emptyIfNull(t.getMessage()).contains("INVALID_TYPE")) {
				log.warn("**** Salesforce returned " + t.getMessage() + " while listing metadata for types " + reqs
						+ " so going to ignore the error");
				return new ArrayList<>();
			} else {
				throw t;
			}
		}
	}

	private ListMetadataQuery toListQuery(MetadataListReq req) {
		ListMetadataQuery query = new ListMetadataQuery();
		query.setType(req.getType().name());
		if (Dtils.isNotBlank(req.getFolder())) {
			query.setFolder(req.getFolder());
		}
		return query;
	}

	/**
	 * Deploys a ready zip with default options, since the options passed on are null.
	 */
	public DeployResult deployBytes(byte[] zipFile, IProgressMonitor monitor) {
		return deployBytesWithOptions(zipFile, null, monitor);
	}

	/**
	 * Zips the extracted directory with MetadataUtils and deploys the bytes with the given
	 * options.
	 */
	public DeployResult deployPackageFile(File extractedDir, DeployOptions opts, IProgressMonitor monitor) {
		return deployBytesWithOptions(MetadataUtils.createPackageZipBytes(extractedDir), opts, monitor);
	}

	public DeployResult deployBytesWithOptions(byte[] zipFile, DeployOptions opts, IProgressMonitor monitor) {
		return deployBytesWithCallback(zipFile, opts, null, monitor);
	}

	public DeployResult deployBytesWithCallback(byte[] zipFile, DeployOptions opts, Consumer<DeployResult> cb,
			IProgressMonitor monitor) {
		return startDeploy(zipFile, opts, cb, monitor);
	}

	private DeployResult startDeploy(byte[] zipFile, DeployOptions options, Consumer<DeployResult> cb,
			IProgressMonitor monitor) {

		// Null options select defaultDeployOptions; otherwise the deploy works on the JsonMapper
		// deep clone, not on the caller's object.
		options = options == null ? defaultDeployOptions() : JsonMapper.INSTANCE.deepClone(options);
		com.sforce.soap.metadata.AsyncResult deployStart = apiClient.deploy(zipFile, options);

		// The submitted job's id is polled until done, with the poll limit taken from the options.
		DeployResult result = deployFromPath(deployStart.getId(), cb, options.getMaxPollRequests(), monitor);

		result.isSuccess();

		return result;
	}

	/**
	 * Defaults: roll back on error, single package, no missing files, no package auto-update;
	 * every other option keeps DeployOptions' own default.
	 */
	private DeployOptions defaultDeployOptions() {
		DeployOptions options = new DeployOptions();
		options.setRollbackOnError(true);
		options.setSinglePackage(true);
		options.setAllowMissingFiles(false);
		options.setAutoUpdatePackage(false);
		return options;
	}

	/**
	 * After a 500 ms pause the status is checked once; each later pass checks cancellation, sleeps
	 * by backoffMs and checks again. Passes 2 to 6 sleep 1, 2, 4, 8 and 16 s and later passes 30
	 * s, while pass 1 sleeps only firstPollTime.
	 */
	private RetrieveResult pollRetrieve(AsyncResult rq, int maxPollRequests, int firstPollTime,
			Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback,
			IProgressMonitor monitor) {
		StopWatch watch = new StopWatch();
		Dtils.sleepMs(500);

		RetrieveResult result = apiClient.checkRetrieveStatus(rq.getId(), true);
		int pollingAttempts = 1;
		// The job number is taken from the static counter only for the completion log.
		int count = ++retrieveJobCount;
		int initialPoolWaitTime = 1000; // 1 sec

		while (!result.isDone()) {

			if (monitor.isCanceled()) {
				// Cancellation is seen only between polls, so it is noticed up to one sleep late,
				// and no cancel request is sent to the server here.
				throw new UserCanceledException();
			}
			int exponentialPollTime = backoffMs(initialPoolWaitTime, pollingAttempts, 30);

			// firstPollTime is the member-based estimate from countRetrieveMembers, e.g. 10
			// members add 5000 ms to the first wait.
			if (pollingAttempts == 1) { // optimistically wait for retrieve
										// request to complete
				exponentialPollTime += firstPollTime;
			}

			// The wait is shown in whole seconds rounded down, so 500 ms shows as 0.
			String message = "[" + connection.getName() + "] " + "Retrieve Poll# " + pollingAttempts + " status is "
					+ result.getStatus() + " (" + watch + "). Next check in " + (exponentialPollTime / 1000)
					+ " secs";

			monitor.subTask(message);
			log.info(message);

			Dtils.sleepMs(exponentialPollTime);

			// The limit is checked after the sleep and before the next status check: with
			// maxPollRequests 5000 the exception comes on the pass whose counter is 5001.
			if (pollingAttempts++ > maxPollRequests) {
				throw new SystemException(
						"Request timed out.  If this is a large set of metadata components, check that the time allowed by MAX_NUM_POLL_REQUESTS is sufficient.");
			}

			result = apiClient.checkRetrieveStatus(rq.getId(), true);

			// The callback sees each status fetched inside the loop but not the first one, and
			// never runs if the first check already reports done.
			if (callback != null) {
				callback.accept(toRetrieveResult(result));
			}
		}

		log.info("Completed retrieve Job#" + count + " in " + watch);

		return result;
	}

	/**
	 * Returns 0 for retry 0 or 1, else waitTimeMs × 2^(retry−2) capped at maxWaitSecs seconds:
	 * backoffMs(1000, 4, 30) = 4000 and backoffMs(1000, 7, 30) = min(32000, 30000) = 30000. For
	 * huge retries the double-to-int cast saturates at Integer.MAX_VALUE before the cap applies.
	 */
	private int backoffMs(int waitTimeMs, int retry, int maxWaitSecs) {

		int retryTime = retry <= 1 ? 0 : (int) (waitTimeMs * Math.pow(2d, (retry - 2)));
		return Math.min(retryTime, maxWaitSecs * 1000);
	}

	/**
	 * Given deployment id, does exponential wait on whether response is done and
	 * also invokes callback on each poll request with an intermediate response if
	 * provide. Returns deploy result when done or throws exception if read timeout
	 * encountered.
	 * 
	 * @param deploymentId
	 */
	public DeployResult deployFromPath(String deploymentId, Consumer<DeployResult> callback, int maxPollRequests,
			IProgressMonitor monitor) {
		int deployJobNumber = ++deployJobCount;
		StopWatch watch = new StopWatch();
		// The first status check runs at once with no pause, unlike pollRetrieve; if it already
		// reports done, the loop, its sleeps and the callback are all skipped.
		com.sforce.soap.metadata.DeployResult result = checkDeployStatus(deploymentId);
		int pollCount = 0;
		int timeToWaitms = 1000;

		while (!result.isDone()) {

			// Deploy waits by pollCount: pass 0 sleeps 0 ms, pass 1 sleeps 0+1000, pass 2 1000,
			// pass 3 2000, pass 4 4000, doubling from there. The cap argument is in seconds, so
			// waits stop growing at 10,000 ms.
			int waitTime = backoffMs(timeToWaitms, pollCount, 10);

			if (pollCount == 1) {
				waitTime += timeToWaitms;
			}

			String message = "[" + connection.getName() + "] " + "Deploy Poll# " + pollCount + " status is "
					+ result.getStatus() + " (" + watch + "). Next check in " + (waitTime / 1000) + " secs";

			// This loop never checks monitor.isCanceled, so it runs until the deploy is done or
			// the poll limit is passed.
			monitor.subTask(message);
			log.info(message);

			Dtils.sleepMs(waitTime);

			// pollCount starts at 0, so with maxPollRequests 5000 the timeout is thrown, after its
			// sleep, on the pass whose count is 5001.
			if (pollCount++ > maxPollRequests) {
				throw new SystemException(
						"Request timed out.  If you are deploying large set of metadata components, check that the time allowed by MAX_NUM_POLL_REQUESTS is sufficient.");
			}

			result = checkDeployStatus(deploymentId);

			// update the callback result
			if (callback != null) {
				// Each intermediate status is wrapped in a fresh DeployResult for the callback.
				callback.accept(new DeployResult(result));
			}
		}

		log.info("Completed retrieve Job#" + deployJobNumber + " in " + watch);

		return new DeployResult(result);
	}

	/**
	 * Used by the polling loop as well as by outside callers; it passes true as the second
	 * argument every time.
	 */
	public com.sforce.soap.metadata.DeployResult checkDeployStatus(String id) {
		return apiClient.checkDeployStatus(id, true);
	}

	public com.raldefen.realfire.internal.connection.model.RetrieveResult retrieveResources(
			List<MetadataResource> resources, IProgressMonitor monitor) {
		return retrieveResourcesTo(resources, null, null, monitor);
	}

	public com.raldefen.realfire.internal.connection.model.RetrieveResult retrieveResourcesTo(
			List<MetadataResource> resources, File extractTo,
			Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback,
			IProgressMonitor monitor) {
		// Groups full names under their type's name, e.g. two resources of one type become one
		// entry with two members, so the package has one types entry per type.
		ListMultiMap<String, String> resourcesByType = new ListMultiMap<>();
		for (MetadataResource r : resources) {
			resourcesByType.put(r.getType().name(), r.getFullName());
		}

		return retrieveMembers(resourcesByType.toMap(), extractTo, callback, monitor);
	}

	public com.raldefen.realfire.internal.connection.model.RetrieveResult retrieveMembers(Map<String, List<String>> nameSpaceMembers,
			File extractTo, Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback, IProgressMonitor monitor) {

		// Builds one PackageTypeMembers per map key; no extra metadata files are requested.
		List<PackageTypeMembers> packageTypes = nameSpaceMembers.keySet().stream()
				.map((key) -> MetadataUtils.createPackageTypeMembers(key, nameSpaceMembers.get(key)))
				.collect(Collectors.toList());

		return retrieveUnpackaged(packageTypes, null, extractTo, callback, monitor);
	}

	private com.raldefen.realfire.internal.connection.model.RetrieveResult retrieveUnpackaged(List<PackageTypeMembers> pkgs,
			List<String> metadataFiles, File extractTo, Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback,
			IProgressMonitor monitor) {
		// The request is built at the session's API version.
		RetrieveRequest request = MetadataUtils.createRetrieveRequest(connection.getSession().getVersion(), pkgs,
				metadataFiles);

		com.raldefen.realfire.internal.connection.model.RetrieveResult r = startRetrieve(request, callback, monitor);
		// The zip stream is unpacked before content is cleared, so afterwards the result carries
		// only the directory; an IOException, including one from closing the stream, becomes a
		// SystemException.
		try (InputStream content = r.getInputStream()) {
			r.setRetrieveDir(unzipRetrieved(content, extractTo));
			r.setContent(null);// No need to keep zip as we have extracted
		} catch (IOException e) {
			throw new SystemException(e);
		}
		return r;
	}

	private File unzipRetrieved(InputStream zipStream, File extractTo) {
		try {

			// Without extractTo the files go to a directory from
			// MetadataUtils.createRetrieveTempDir. The zip is first written as retrieve.zip inside
			// the target, replacing any file of that name, then unpacked there and deleted.
			File retrieveDir = Dtils.firstNotNull(extractTo, MetadataUtils.createRetrieveTempDir());
			File f = new File(retrieveDir, "retrieve.zip");
			FileUtils.copyInputStreamToFile(zipStream, f);
			ZipUtil.unpack(f, retrieveDir);
			f.delete(); // Delete the zip after extracting
			return retrieveDir;
		} catch (IOException e) {
			throw new SystemException(e);
		}
	}

	private com.raldefen.realfire.internal.connection.model.RetrieveResult startRetrieve(RetrieveRequest request, Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback,
			IProgressMonitor monitor) {
		try {
			// At most 5000 polls are made, and the first wait grows with the number of requested
			// members.
			RetrieveResult r = pollRetrieve(apiClient.retrieve(request), 5000, countRetrieveMembers(request), callback,
					monitor);
			if (r.getSuccess()) {
				com.raldefen.realfire.internal.connection.model.RetrieveResult result = toRetrieveResult(r);
				// A successful retrieve without zip bytes is reported as a
				// MetadataRetrieveException carrying the converted result.
				if (result.getContent() == null) {
					throw new MetadataRetrieveException(result);
				}
				return result;
			} else {
				// An unsuccessful result becomes a SystemException built from the error code and
				// message.
				throw new SystemException(r.getErrorStatusCode() + " msg: " + r.getErrorMessage());
			}

		} catch (Exception e) {
			// Every exception, including the two thrown above and a UserCanceledException from
			// polling, passes through ApiExecutorBase.toRuntimeException before leaving.
			throw ApiExecutorBase.toRuntimeException(e);
		}
	}

	/**
	 * Converts the SOAP retrieve result to this package's model, keeping the zip bytes as content;
	 * it serves both the final result and every intermediate callback.
	 */
	private com.raldefen.realfire.internal.connection.model.RetrieveResult toRetrieveResult(RetrieveResult r) {
		com.raldefen.realfire.internal.connection.model.RetrieveResult rr = new com.raldefen.realfire.internal.connection.model.RetrieveResult();
		rr.setContent(r.getZipFile());
		rr.setErrorStatusCode(r.getErrorStatusCode() == null ? null : r.getErrorStatusCode().name());
		rr.setDetails(r.getErrorMessage());
		rr.setSuccess(r.isSuccess());
		// componentsRetrieved is the number of file properties, e.g. 12 returned files give 12;
		// with none returned the count stays unset.
		if (r.getFileProperties() != null) {
			rr.setFileProperties(Arrays.asList(r.getFileProperties()));
			rr.setComponentsRetrieved(r.getFileProperties().length);
		}
		if (r.getMessages() != null) {
			for (RetrieveMessage m : r.getMessages()) {
				rr.addMessage(m.getFileName(), m.getProblem());
			}
		}
		// Statuses other than the four handled leave the model's status unset.
		switch (r.getStatus()) {
		case Pending:
			rr.setStatus(DeploymentStatus.pending);
			break;
		case InProgress:
			rr.setStatus(DeploymentStatus.in_progress);
			break;
		case Succeeded:
			rr.setStatus(DeploymentStatus.completed);
			break;
		case Failed:
			rr.setStatus(DeploymentStatus.error);
			break;
		default:

		}
		return rr;
	}

	/**
	 * Estimates the extra first-poll wait as 500 ms per requested member, capped at 30 s: 20
	 * members give 10000 ms, 100 members give 30000 ms, and a request without an unpackaged
	 * manifest gives 0.
	 */
	private int countRetrieveMembers(RetrieveRequest request) {
		if (request.getUnpackaged() == null) {
			return 0;
		}
		int count = 0;
		for (PackageTypeMembers t : request.getUnpackaged().getTypes()) {
			count += t.getMembers().length;
		}

		return Math.min(count * 500, 30000);
	}

	public com.raldefen.realfire.internal.connection.model.RetrieveResult retrieveFromManifest(String sourceLocation, List<String> extraFiles, File extractTo,
			Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback, IProgressMonitor monitor) {
		List<PackageTypeMembers> typeMembers = new ArrayList<>();
		// A blank or null location sends an empty type list, so only extraFiles are retrieved.
		if (Dtils.isNotBlank(sourceLocation)) {
			// The manifest file is parsed into the SOAP Package type and its types are used as
			// they stand.
			com.sforce.soap.metadata.Package pkg = MetadataUtils.readFile(new File(sourceLocation),
					com.sforce.soap.metadata.Package.class);
			typeMembers = Arrays.asList(pkg.getTypes());
		}

		return retrieveUnpackaged(typeMembers, extraFiles, extractTo, callback, monitor);
	}

	public DeployResult deployMetadataFromId(String strId, Consumer<DeployResult> callback, IProgressMonitor monitor) {
		// quickDeploy's return value is polled as the deployment id, with a fixed limit of 5000
		// polls.
		return deployFromPath(apiClient.quickDeploy(strId), callback, 5000, monitor);
	}

	/**
	 * Packages are built at the session's API version.
	 */
	private MetadataPackage newMetadataPackage() {
		return new MetadataPackage(connection.getSession().getVersion());
	}

	public DeployResult deleteMetadata(MetadataType type, List<String> names, DeployOptions opts,
			IProgressMonitor monitor) {
		// Builds a package that deletes the named components and deploys it; null opts mean the
		// defaults.
		byte[] bytes = newMetadataPackage().delete(type, names).createPackageZipBytes();
		return deployBytesWithOptions(bytes, opts, monitor);
	}

	public DeployResult deployMetadata(MetadataType type, List<? extends Metadata> metadata, IProgressMonitor monitor) {
		MetadataPackage pkg = newMetadataPackage().add(type, metadata);
		return deployPackage(pkg, monitor);
	}

	public DeployResult deployPackage(MetadataPackage pkg, IProgressMonitor monitor) {
		byte[] bytes = pkg.createPackageZipBytes();
		// firstNotNull with a null first argument always yields the defaults, so a package deploy
		// always uses defaultDeployOptions.
		return deployBytesWithOptions(bytes, Dtils.firstNotNull(null, defaultDeployOptions()), monitor);
	}

	/**
	 * Makes one renameMetadata call per pair, passing its left and right values and recording the
	 * right value as the message's full name. No deploy runs: the outcomes are packed into a
	 * locally built SOAP DeployResult holding only these details, so callers can read it like a
	 * deploy result. An empty list gives empty success and failure arrays.
	 */
	public DeployResult saveMetadata(MetadataType type, List<Pair<String, String>> typeMeta) {

		DeployDetails deployDetails = new DeployDetails();
		List<DeployMessage> successMsgs = new ArrayList<>();

		List<DeployMessage> failureMsgs = new ArrayList<>();

		for (Pair<String, String> p : typeMeta) {
			SaveResult r = apiClient.renameMetadata(type.name(), p.getLeft(), p.getRight());
			DeployMessage m = new DeployMessage();
			m.setFullName(p.getRight());
			if (r.isSuccess()) {
				m.setChanged(true);
				m.setSuccess(true);
				successMsgs.add(m);
			} else {
				m.setSuccess(false);
				// A failure's problem text joins the messages of all its errors with
				// Dtils.toSpacedCsv.
				m.setProblem(Dtils.toSpacedCsv(
						Arrays.asList(r.getErrors()).stream().map((e) -> e.getMessage()).collect(Collectors.toList())));
				m.setProblemType(DeployProblemType.Error);
				failureMsgs.add(m);
			}

		}

		deployDetails.setComponentFailures(failureMsgs.toArray(new DeployMessage[failureMsgs.size()]));
		deployDetails.setComponentSuccesses(successMsgs.toArray(new DeployMessage[successMsgs.size()]));

		com.sforce.soap.metadata.DeployResult deployResult = new com.sforce.soap.metadata.DeployResult();
		deployResult.setDetails(deployDetails);
		return new DeployResult(deployResult);
	}

	public <T> List<Metadata> readMetadata(MetadataType type, List<String> resourceFullNames,
			IProgressMonitor monitor) {
		// A BusinessException passes through unchanged; any other failure becomes a
		// SystemException naming the type and the requested names.
		try {
			return Arrays.asList(apiClient.readMetadata(type.name(), resourceFullNames).getRecords());
		} catch (BusinessException be) {
			throw be;
		} catch (Throwable e) {
			throw new SystemException(
					"Exception while reading " + type + " components " + resourceFullNames + ". " + e.getMessage(), e);
		}
	}

	/**
	 * The first lookup for a type lists it and caches both the list and the key map, so later
	 * lookups are map reads. Returns null when no member has that full name; the cache is never
	 * refreshed here, so members created after the first lookup are not found.
	 */
	public MetadataResource findResource(MetadataType type, String name) {

		if (!typeResources.containsKey(type)) {
			List<MetadataResource> resources = listMetadataOfType(type);
			typeResources.put(type, resources);

			for (MetadataResource r : resources) {
				resourcesByKey.put(type.name() + "/" + r.getFullName(), r);
			}

		}

		String key = type.name() + "/" + name;
		MetadataResource m = resourcesByKey.get(key);
		return m;
	}

	public CancelDeployResult cancelDeploy(String deploymentId) {
		return apiClient.cancelDeploy(deploymentId);
	}


	// The callers name these operations in a shorter form; each one does the work of the member it
	// calls.

	public DescribeMetadataResult describe() {
		return describeMetadata();
	}

	public List<MetadataResource> listMetadata(MetadataType type) {
		return listMetadataOfType(type);
	}

	/**
	 * Decides by the first element only: if it is a MetadataListReq every element is cast to that,
	 * otherwise to MetadataType, so a mixed list fails with ClassCastException. An empty list
	 * takes the type path and returns an empty list.
	 */
	public List<MetadataResource> listMetadata(List<?> typesOrRequests) {
		if (!typesOrRequests.isEmpty() && typesOrRequests.get(0) instanceof MetadataListReq) {
			return listMetadataByRequests(typesOrRequests.stream().map(MetadataListReq.class::cast)
					.collect(Collectors.toList()));
		}
		return listMetadataOfTypes(typesOrRequests.stream().map(MetadataType.class::cast).collect(Collectors.toList()));
	}

	public DeployResult deploy(byte[] zipFile, IProgressMonitor monitor) {
		return deployBytes(zipFile, monitor);
	}

	public DeployResult deploy(File extractedDir, DeployOptions opts, IProgressMonitor monitor) {
		return deployPackageFile(extractedDir, opts, monitor);
	}

	public DeployResult deploy(byte[] zipFile, DeployOptions opts, Consumer<DeployResult> cb, IProgressMonitor monitor) {
		return deployBytesWithCallback(zipFile, opts, cb, monitor);
	}

	/** Deploys the deletion of the named components of the type. */
	public DeployResult deploy(MetadataType type, List<String> names, DeployOptions opts, IProgressMonitor monitor) {
		return deleteMetadata(type, names, opts, monitor);
	}

	public DeployResult quickDeploy(String validationId, Consumer<DeployResult> callback, IProgressMonitor monitor) {
		return deployMetadataFromId(validationId, callback, monitor);
	}

	public DeployResult waitForDeployment(String deploymentId, Consumer<DeployResult> callback, int maxPollRequests,
			IProgressMonitor monitor) {
		return deployFromPath(deploymentId, callback, maxPollRequests, monitor);
	}

	public DeployResult rename(MetadataType type, List<Pair<String, String>> nameChanges) {
		return saveMetadata(type, nameChanges);
	}

	public com.raldefen.realfire.internal.connection.model.RetrieveResult retrieve(List<MetadataResource> resources,
			IProgressMonitor monitor) {
		return retrieveResources(resources, monitor);
	}

	public com.raldefen.realfire.internal.connection.model.RetrieveResult retrieve(String manifestPath,
			List<String> extraFiles, File extractTo,
			Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback, IProgressMonitor monitor) {
		return retrieveFromManifest(manifestPath, extraFiles, extractTo, callback, monitor);
	}

	public com.raldefen.realfire.internal.connection.model.RetrieveResult retrievePackage(String manifestPath,
			List<String> extraFiles, File extractTo,
			Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback, IProgressMonitor monitor) {
		// Same work as the manifest form of retrieve.
		return retrieveFromManifest(manifestPath, extraFiles, extractTo, callback, monitor);
	}

	public com.raldefen.realfire.internal.connection.model.RetrieveResult retrieveComponents(
			List<MetadataResource> resources, File extractTo,
			Consumer<com.raldefen.realfire.internal.connection.model.RetrieveResult> callback,
			IProgressMonitor monitor) {
		return retrieveResourcesTo(resources, extractTo, callback, monitor);
	}
}
