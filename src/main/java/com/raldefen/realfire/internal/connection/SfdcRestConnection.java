/*
 * Runs SOQL and SOSL queries, describes objects, lists objects and list views, reads org limits
 * and fetches web pages, all over one Salesforce connection's session and API clients. Object
 * descriptions pass through three layers: an in-memory map, a workspace cache read and written
 * under a lock, and the server, which gets an If-Modified-Since header when a cached copy exists.
 * Copies older than seven days count as stale. REST descriptions are normalized and then may be
 * enriched from FieldDefinition and Metadata API data on a shared three-thread daemon pool, which
 * fires a second refresh event when it finishes. The object list is loaded lazily under its own
 * lock, and Tooling API objects are merged in when the license allows; the static shutdown stops
 * the enricher pool for every instance.
 */
package com.raldefen.realfire.internal.connection;

import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.mapOf;
import static com.vityuk.ginger.repackaged.guava.collect.Lists.partition;
import static org.apache.commons.lang3.StringUtils.removeEnd;
import static org.apache.commons.lang3.StringUtils.removeEndIgnoreCase;
import static org.apache.commons.lang3.StringUtils.splitByCharacterTypeCamelCase;
import static org.apache.commons.lang3.StringUtils.substringBefore;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.SobjectFieldSummaryFilterItem;
import com.raldefen.realfire.internal.connection.docs.ObjectDocs;
import com.raldefen.realfire.internal.connection.api.MetadataApiClient;
import com.raldefen.realfire.internal.connection.api.PartnerApiClient;
import com.raldefen.realfire.internal.connection.api.ToolingApi;
import com.raldefen.realfire.internal.connection.api.ToolingRestApiClient;
import com.raldefen.realfire.internal.connection.recordmapping.SingleRecordMapper;
import com.raldefen.realfire.internal.connection.recordmapping.SoqlRecordMapper;
import com.raldefen.realfire.internal.connection.recordmapping.SoslRecordMapper;
import com.raldefen.realfire.internal.connection.model.GetListViewsResponse;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.OrgLimitEntry;
import com.raldefen.realfire.internal.connection.model.OrgLimits;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SingleRecordResponse;
import com.raldefen.realfire.internal.connection.model.SobjectRecordCounts;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.connection.model.SoslResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.Component;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypePicklist;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.metadatadb.MetadataDatabase;
import com.raldefen.realfire.internal.restclient.RestException;
import com.raldefen.realfire.internal.restclient.SessionRestClient;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.sfsql.utils.DslException;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SoqlStmt;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FilterItem;
import com.sforce.soap.metadata.PicklistValue;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.RecordType;
import com.sforce.soap.metadata.RecordTypePicklistValue;
import com.sforce.soap.metadata.ValueSet;
import com.sforce.soap.metadata.ValueSettings;
import com.sforce.soap.tooling.DescribeGlobalResult;
import com.sforce.soap.tooling.DescribeGlobalSObjectResult;
import com.sforce.soap.tooling.DescribeSObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcRestConnection {
	private static final Logger logger = LoggerFactory.getLogger(SfdcRestConnection.class);
	/**
	 * Formats the If-Modified-Since header values for object and object-list requests, rendering
	 * the stored timestamp in UTC with an HTTP-style day, date, time and zone pattern.
	 */
	private static final DateTimeFormatter httpDateFormat = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z").withZone(ZoneId.of("Z"));
	/**
	 * One static pool is shared by every connection instance, so at most three enrichments run at
	 * once across all of them. The threads are daemons, so they do not keep the JVM alive, and
	 * shutdown() stops the pool.
	 */
	private static ExecutorService objectEnricherPool = Executors.newFixedThreadPool(3, new ThreadFactoryBuilder()
			.setNameFormat("ObjectEnricher-%d").setDaemon(true).build());
	private SobjectDetailsMapper detailsMapper = new SobjectDetailsMapper();
	/**
	 * In-memory object details, written under the lower-cased object name by getSobjectDetails and
	 * emptied by clearDetailsCache. This is the first layer checked before the workspace cache and
	 * the server.
	 */
	private Map<String, SobjectDetails> detailsCache = new StringMap<>(true);
	/**
	 * Loaded lazily by getSobjectsList under sobjectsListLock and replaced directly by
	 * setSobjectsList.
	 */
	private SobjectsList sobjectsList;
	private Object sobjectsListLock = new Object();
	private SalesforceConnection connection;
	private WorkspaceManager workspaceCache = WorkspaceManager.instance;
	private SobjectStatsCalculator statsCalculator = new SobjectStatsCalculator();
	private JsonMapper jsonMapper = JsonMapper.INSTANCE;
	private ToolingApi toolingClient;
	private MetadataApiClient metadataClient;
	private PartnerApiClient partnerClient;
	private ToolingRestApiClient toolingRestClient;
	private SessionRestClient instanceClient;
	private SessionRestClient restClient;
	private SfdcSession session;
	/**
	 * Serializes workspace reads and writes of object details, because background enrichment saves
	 * details while foreground describes may be reading them.
	 */
	private Object detailsLock = new Object();
	/**
	 * List views per object name, filled on first request or on a forced refresh in getListViews.
	 */
	private Map<String, ListViews> listViewsCache = new StringMap<>();
	/**
	 * Builds two REST clients from the session. instanceClient targets the server URL and serves
	 * the frontdoor and web-content calls. restClient targets the REST URL cut before "/services",
	 * so a URL of the form host/services/data/... yields host.
	 */
	public SfdcRestConnection(SalesforceConnection connection, ToolingApi toolingClient, MetadataApiClient metadataClient,
			PartnerApiClient partnerClient, ToolingRestApiClient toolingRestClient) {
		this.connection = connection;
		this.toolingClient = toolingClient;
		this.metadataClient = metadataClient;
		this.partnerClient = partnerClient;
		this.toolingRestClient = toolingRestClient;
		this.session = connection.getSession();

		this.instanceClient =  new SessionRestClient(connection, session.getServerUrl(), true);
		this.restClient = new SessionRestClient(connection, substringBefore(session.getRestUrl(), "/services"), false);
	}

	/**
	 * Refreshes the headers of both session clients. It runs separately from construction, so it
	 * can be repeated on the same instance.
	 */
	public void connect() {
		this.instanceClient.refreshHeaders();
		this.restClient.refreshHeaders();
	}

	/**
	 * Strips a trailing semicolon, then, unless pass-through is set, expands fields through
	 * ScriptExecutor, parses the statement and looks up the object summary. The query goes to the
	 * Tooling REST client or the partner client, and the response is mapped into a new query state
	 * that also carries the processed SOQL. Business and DSL errors keep their message, while all
	 * other failures get a generic one. Either way they are rethrown as SoqlExecutionException
	 * with the SOQL as processed so far.
	 */
	public SoqlQueryState executeSoql(SoqlQueryState state, IProgressMonitor monitor) {
		String soql = state.getSoql();

		try {
			soql = removeEnd(soql, ";");
			boolean includeDeleted = state.isIncludeDeleted();
			SobjectSummary summary = null;
			SoqlStmt soqlStmt = null;
			if (!state.isQueryPassThrough()) {
				soql = ScriptExecutor.expandSoqlFields(connection, soql);
				soqlStmt = parseSoql(soql);
				summary = getSobjectSummary(soqlStmt.getSobject());
				// A trailing ALL ROWS in the statement turns on includeDeleted. The keyword is
				// stripped from the text right after, because the partner client receives the flag
				// as a separate argument.
				includeDeleted = state.isIncludeDeleted() || soqlStmt.isAllRows();
				soql = removeAllRowsKeyword(soql, soqlStmt);
			}

			logger.info("Executing soql [{}] with includeDeleted={}", soql, includeDeleted);

			SoqlResponse response = null;

			// Tooling REST is chosen only when the license allows package.xml and either the
			// caller asked for the Tooling API or the parsed object is tooling-only. In
			// pass-through mode no summary exists, so only the caller's flag can select it. The
			// tooling call takes no includeDeleted argument.
			boolean useToolingRest = LicenseGuard.instance.isPackageXmlAllowed()
					&& (state.isToolingApi() || (summary != null && summary.isToolingApiOnlyObject()));

			monitor.subTask("Executing query... ");

			// Started right before the remote call, so the log line below times only the query and
			// not the parsing or the mapping.
			StopWatch watch = new StopWatch();

			if (useToolingRest) {
				response = toolingRestClient.query(soql, buildQueryOptions(state.getBatchSize()));
			} else {
				response = partnerClient.querySoql(soql, includeDeleted, buildQueryOptions(state.getBatchSize()));
			}

			logger.info("Executing query [{}] took {}", soql, watch);

			monitor.subTask("Execution Completed");

			// Passes -1 as the limit here, whereas fetchNextBatch passes the caller's limit.
			SoqlRecordMapper recordMapper = new SoqlRecordMapper(this, state, response, -1);
			SoqlQueryState queryState = recordMapper.toQueryState();
			if (!state.isCountQuery() && !state.isQueryPassThrough()) {
				// Field names and aliases come from reparsing the processed SOQL. Count and
				// pass-through queries skip this, so their field list is whatever the mapper
				// produced.
				queryState.setFields(getSoqlFields(soql));
			}
			if (soqlStmt != null) {
				// Attaches the details already cached on the connection for the queried object, so
				// the result can show field metadata without another describe.
				queryState.setSobject(connection.getCachedObjectDetails(soqlStmt.getSobject()));
			}
			queryState.setProcessedSoql(soql);
			return queryState;

		} catch (BusinessException | DslException exc) {
			throw new SoqlExecutionException(soql, exc.getMessage(), exc);
		} catch (Exception exc) {
			throw new SoqlExecutionException(soql, "Error executing soql " + soql, exc);
		}
	}

	/**
	 * Retries by recursing on ConcurrentModificationException with no retry count. Any other
	 * exception, such as DslException, propagates to the caller.
	 */
	private SoqlStmt parseSoql(String soql) {
	    // Parsing may fail with a ConcurrentModificationException; retry when this happens
	    try {
	        return SfSqlUtils.parseSoql(soql);
	    } catch (ConcurrentModificationException exc) {
	        return parseSoql(soql);
	    }
	}

	/**
	 * Works only when the parser reported ALL ROWS, and assumes the keywords end the statement.
	 * Example: "select Id from Account all rows" loses "rows" without regard to case, is trimmed
	 * to "select Id from Account all", then loses "all" to give "select Id from Account".
	 */
	private String removeAllRowsKeyword(String soql, SoqlStmt stmt) {
		if (stmt.isAllRows()) {
			soql = removeEndIgnoreCase(soql.trim(), "rows").trim().trim();
            soql = removeEndIgnoreCase(soql, "all").trim();
		}
		return soql;
	}

	/**
	 * Synchronized on this instance, so concurrent callers parse one at a time. Each parsed field
	 * becomes a SoqlField with its name and alias, in statement order.
	 */
	private synchronized List<SoqlField> getSoqlFields(String soql) {
		return parseSoql(soql).getFields().stream()
				.map(field -> new SoqlField(field.getName()).setAlias(field.getAlias()))
				.collect(Collectors.toList());
	}

	/**
	 * Writes the semicolon-stripped SOSL back into the caller's state, so the progress text and
	 * the mapper both see it. Searches go only through the partner client. BusinessException
	 * passes through unchanged, and every other exception is wrapped in SystemException.
	 */
	public SoslQueryState executeSosl(SoslQueryState state, IProgressMonitor monitor) {
		try {
			state.setSosl(removeEnd(state.getSosl(), ";"));
			monitor.subTask("Executing query... " + state.getSosl());
			SoslResponse response = partnerClient.search(state.getSosl());
			monitor.subTask("Execution Completed");

			SoslRecordMapper mapper = new SoslRecordMapper(this, state, response);
			SoslQueryState queryState = mapper.toSoslState(true);

			return queryState;
		} catch (BusinessException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new SystemException(exc);
		}
	}

	/**
	 * Continues a previous query from the state's next-page URL. The API is chosen from the
	 * state's object summary, and tooling-only objects pass a license check first. The same
	 * batch-size header is sent again for each page.
	 */
	public SoqlQueryState fetchNextBatch(SoqlQueryState state, int limit, IProgressMonitor monitor) {
		try {
			SobjectSummary summary = getSobjectSummary(state.getSobject().getName());
			final boolean useToolingFetchMore = summary.isToolingApiOnlyObject();
			if (useToolingFetchMore) {
				LicenseGuard.instance.requireToolingObjectQuery();
			}

			monitor.subTask("Fetching next batch of records... ");

			SoqlResponse response = null;
			if (useToolingFetchMore) {
				response = toolingRestClient.queryNextBatch(state.getNextPageUrl(), buildQueryOptions(state.getBatchSize()));
			} else {
				response = partnerClient.queryNextBatch(state.getNextPageUrl(), buildQueryOptions(state.getBatchSize()));
			}

			// Created after the fetch, so the debug log measures only the mapping of records into
			// the limited state.
			StopWatch watch = new StopWatch();
			SoqlRecordMapper recordMapper = new SoqlRecordMapper(this, state, response, limit);

			SoqlQueryState queryResultState = recordMapper.toLimitedQueryState();
			logger.debug("Parsed soql results with {} in {}", queryResultState.getRecords().size(), watch.getTime());
			return queryResultState;
		} catch (BusinessException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new SystemException(exc);
		}
	}

	/**
	 * Parses the SOQL only to strip a trailing ALL ROWS, because the explain call takes the
	 * statement text alone. Business errors pass through, and every other failure becomes
	 * SystemException.
	 */
	public SoqlExplain explainSoql(String soql, IProgressMonitor monitor) {
		try {
			monitor.subTask("Explaining Soql query...");
			soql = removeAllRowsKeyword(soql, parseSoql(soql));
			SoqlExplain soqlExplain = partnerClient.explain(soql);
			monitor.subTask("Execution Completed");

			return soqlExplain;
		} catch (BusinessException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new SystemException(exc);
		}
	}

	/**
	 * Reads one record by id through the partner client, maps it into a record set and sorts its
	 * fields before returning.
	 */
	public SfdcRecordSet fetchRecord(String sobjectName, String recordId) {
		try {
			SingleRecordResponse response = partnerClient.getRecord(sobjectName, recordId);
			SfdcRecordSet sfdcRecordSet = new SingleRecordMapper(this, sobjectName, response).toRecordSet();
			sfdcRecordSet.sortFields();
			return sfdcRecordSet;
		} catch (BusinessException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new SystemException(exc);
		}
	}

	/**
	 * Shorthand for a non-forced describe whose enrichment may run in the background.
	 */
	public SobjectDetails describeSobject(String sobject) {
		return getSobjectDetails(sobject, false, false);
	}

	/**
	 * Resolves details in stages. The memory map is checked unless forced, then a workspace copy
	 * younger than seven days is used. Otherwise a server describe runs, through Tooling for
	 * tooling-only objects on paid editions and through REST with If-Modified-Since otherwise.
	 * Example: a copy retrieved ten days ago is stale, so REST is asked with that time; a
	 * not-modified reply returns the cached copy, which is then stamped now and saved, so the next
	 * seven days are served from the workspace.
	 */
	public SobjectDetails getSobjectDetails(String sobject, boolean isForceRefresh, boolean sync) {
		String sobjectLower = sobject.toLowerCase();
		if (!isForceRefresh && detailsCache.containsKey(sobject)) {
			return detailsCache.get(sobject);
		}

		SobjectSummary summary = getSobjectSummary(sobjectLower);
		Optional<SobjectDetails> foundMetadata = findCachedDetails(sobjectLower);

		// The workspace path initializes and memorizes the copy and fires an event, but does not
		// save it again or change its timestamps.
		if (!isForceRefresh && foundMetadata.isPresent() && !isStale(foundMetadata.get().getLastRefereshDatetime())) {
			SobjectDetails details = foundMetadata.get();
			initializeDetails(summary, details);
			detailsCache.put(sobjectLower, details);
			EventService.instance.fireAsync(EventType.Sobject_Refreshed, details);
			return foundMetadata.get();
		}

		SobjectDetails details = null;
		if (summary != null && summary.isToolingApiOnlyObject() && LicenseService.instance.isPaidEdition()) {
			details = describeViaToolingApi(sobjectLower, isForceRefresh, foundMetadata);
		} else {
			details = describeViaRestApi(sobjectLower, isForceRefresh, foundMetadata, sync);
		}

		// Both timestamps become now, even when the REST path returned the cached copy after a
		// not-modified reply. This restarts that copy's seven-day freshness window.
		details.clearCache();
		details.setRetrievedDatetime(ZonedDateTime.now()).setLastRefereshDatetime(ZonedDateTime.now());
		initializeDetails(summary, details);
		detailsCache.put(sobjectLower, details);

		// Saves to the workspace and fires Sobject_Refreshed. When enrichment runs, it calls
		// publishRefresh again after changing the same details, so listeners can see two events
		// for one describe.
		publishRefresh(details);
		return details;
	}

	/**
	 * Reads the workspace copy under detailsLock, so it never overlaps a save from an enricher
	 * thread.
	 */
	private Optional<SobjectDetails> findCachedDetails(String sobject) {
		synchronized (detailsLock) {
			return workspaceCache.readSobjectDetails(connection, sobject);
		}
	}

	private void publishRefresh(SobjectDetails details) {
		cacheDetails(details);
		EventService.instance.fireAsync(EventType.Sobject_Refreshed, details);
	}

	/**
	 * Saves under detailsLock. The returned workspace manager is ignored by the only caller,
	 * publishRefresh.
	 */
	private WorkspaceManager cacheDetails(SobjectDetails details) {
		synchronized (detailsLock) {
			return workspaceCache.saveSobjectDetails(connection, details);
		}
	}

	/**
	 * Without SOQL editing, the object is reported as not found through a BusinessException. For
	 * FieldDefinition, a Particles child relationship to EntityParticle is added when the Tooling
	 * describe lacks it, and the metadata database is invalidated after each describe.
	 */
	private SobjectDetails describeViaToolingApi(String sobjectLower, boolean isForceRefresh,
			Optional<SobjectDetails> foundMetadata) {
		if (!LicenseGuard.instance.isSoqlEditingEnabled()) {
			throw new BusinessException("Object [" + sobjectLower + "] not found");
		}
		DescribeSObjectResult sobjectResult = toolingClient.describeSObject(sobjectLower);
		SobjectDetails details = detailsMapper.toSobjectDetails(sobjectResult);
		details.setInitializedViaToolingApi(true);
		if (sobjectLower.equalsIgnoreCase("fielddefinition") && details.getChildField("Particles") == null) {
			ChildField particlesRelatonship = new ChildField();
			particlesRelatonship.setChildSObject("EntityParticle");
			particlesRelatonship.setRelationshipName("Particles");
			details.addChildField(particlesRelatonship);
		}
		MetadataDatabase.instance.invalidate();
		return details;
	}

	private SobjectDetails describeViaRestApi(String sobjectLower, boolean isForceRefresh,
			Optional<SobjectDetails> readSobjectDetails, boolean sync) {

		// Stays empty when forced or when no cached retrieval time exists, which makes the
		// describe unconditional.
		Map<String, Object> headers = new HashMap<>();
		// Unless forced, ask the server only for changes since the cached copy was retrieved
		if (!isForceRefresh && readSobjectDetails.isPresent() && readSobjectDetails.get().getRetrievedDatetime() != null) {
		    headers.put("If-Modified-Since", httpDateFormat.format(readSobjectDetails.get().getRetrievedDatetime()));
		}

		try {
	        SobjectDetails details = partnerClient.describeSobject(sobjectLower, headers);
	        normalizeDetails(details);
	        enrichDetails(details, sync);
	        MetadataDatabase.instance.invalidate();
	        return details;
		} catch (Exception exc) {
		    // A not-modified reply answers the conditional header, which is only sent when a
		    // cached copy exists, so that copy is returned as it stands, without normalizing or
		    // enrichment.
		    if (exc instanceof RestException && ((RestException) exc).isNotModified()) {
		        return readSobjectDetails.get();
		    }

            // Turns the server's missing-resource message into a BusinessException that names the
            // object and suggests checking its name and access. Other exceptions are rethrown as
            // they are.
            if (exc.getMessage() != null && exc.getMessage().contains("The requested resource does not exist")) {
                throw new BusinessException(
                        "Object [" + sobjectLower + "] not found. Please check if Object name correct. If yes, then check if you have access to that Object.");
            }

	        throw exc;
		}

	}

	/**
	 * The describe's record type name moves into the label and the name is cleared, which lets
	 * enrichFromMetadata match Metadata API record types by label. Every field also gets the
	 * object name.
	 */
	private void normalizeDetails(SobjectDetails details) {
		// since we access recordtypes via LABEL, let us map them properly
		details.getRecordTypeInfos().forEach(rt -> {
			rt.setLabel(rt.getName());
			rt.setName(null);
		});

		// set the owning sobject name on every field
		details.getFields().stream().forEach(field -> {
			field.setSobject(details.getName());
		});
	}

	/**
	 * Skipped unless the license allows custom branding and the object type is
	 * metadata-enrichable. The details were already cached and returned by then, so when sync is
	 * false the pool mutates that same instance later. Each step runs quietly, so a failure in one
	 * does not stop the other or the final publishRefresh.
	 */
	private void enrichDetails(SobjectDetails details, boolean sync) {
		if (!LicenseGuard.instance.currentLimits().allowsCustomBranding()
				|| !details.getObjectType().isMetadataEnrichable()) {
			return;
		}

		Runnable runnable = () -> {
			Dtils.runQuietly(() -> enrichFieldDefinitions(details));
		    Dtils.runQuietly(() -> enrichFromMetadata(details));
		    publishRefresh(details);
		};
		if (sync) {
			runnable.run();
		} else {
			objectEnricherPool.submit(runnable);
		}
	}

	/**
	 * Needs Metadata API access. Copies the CustomObject resource's audit data, then reads the
	 * CustomObject and applies its description and per-field and per-record-type settings to the
	 * describe. An empty result or a null first record leaves the details unchanged past the audit
	 * data.
	 */
	private void enrichFromMetadata(SobjectDetails details) {
	    if (!connection.getSession().isHasMetadataApiAccess()) {
	        return;
	    }
	    enrichComponent(MetadataType.CustomObject, details.getName(), details);
		ReadResult readResult = metadataClient.readMetadata(MetadataType.CustomObject.name(),
				listOf(details.getName()));
		if (readResult.getRecords().length <= 0 || readResult.getRecords()[0] == null) {
		    return;
		}
		CustomObject object = (CustomObject) readResult.getRecords()[0];
		details.setDescription(object.getDescription());
		for (CustomField field : object.getFields()) {
			// Metadata fields without a matching describe field are skipped.
			SobjectField sobjectField = details.getField(field.getFullName());
			if (sobjectField == null) {
			    continue;
			}
			enrichComponent(MetadataType.CustomField, details.getName() + "." +
			        sobjectField.getName(), sobjectField);
			applyCustomField(field, sobjectField);
		}
		for (RecordType rt : object.getRecordTypes()) {
			// Record types are matched by the label that normalizeDetails filled in from the
			// describe name.
			RecordTypeInfo rtInfo = details.getRecordTypeByLabel(rt.getLabel());
			if (rtInfo == null) {
				rtInfo = new RecordTypeInfo();
				details.addRecordTypeInfo(rtInfo);
				continue;
			}
			// The record type's full name is prefixed with the object name, so the lookup key has
			// the form Object.RecordTypeName.
			enrichComponent(MetadataType.RecordType, details.getName() + "." +
                    			rt.getFullName(), rtInfo);
			rtInfo.setLabel(rt.getLabel());
			rtInfo.setDescription(rt.getDescription());
			rtInfo.setBusinessProcess(rt.getBusinessProcess());
			rtInfo.setCompactLayoutAssignment(rt.getCompactLayoutAssignment());
			rtInfo.setAvailable(rt.getActive());

			if (rt.getPicklistValues() == null) {
			    continue;
			}

			for (RecordTypePicklistValue pv : rt.getPicklistValues()) {
				RecordTypePicklist rtPicklist = new RecordTypePicklist();
				rtPicklist.setPicklist(pv.getPicklist());
				List<com.raldefen.realfire.internal.connection.model.sobject.PicklistValue> picklistValues = Arrays.asList(pv.getValues()).stream()
						.map(v -> toPicklistValue(v)).collect(Collectors.toList());
				rtPicklist.setPicklistValues(picklistValues);
			}

		}
	}

	/**
	 * Copies only the active and default flags from the Metadata API picklist value into the model
	 * type.
	 */
	private com.raldefen.realfire.internal.connection.model.sobject.PicklistValue toPicklistValue(
			PicklistValue v) {
		com.raldefen.realfire.internal.connection.model.sobject.PicklistValue picklistValue = new com.raldefen.realfire.internal.connection.model.sobject.PicklistValue();
		picklistValue.setActive(v.getIsActive());
		picklistValue.setDefaultValue(v.getDefault());
		return picklistValue;
	}

	/**
	 * Copies the description and roll-up summary settings, converting each summary filter item.
	 * For picklist-based fields that have a value set with value settings, each setting's
	 * controlling values are attached, sorted, to the describe picklist value with the same name.
	 * Example: setting "Gold" with controlling values West and East gives Gold the controlled
	 * values East, West. Names with no matching value are ignored.
	 */
	private void applyCustomField(CustomField field, SobjectField sobjectField) {
		sobjectField.setDescription(field.getDescription());
		sobjectField.setSummarizedField(field.getSummarizedField());
		sobjectField.setSummaryForeignKey(field.getSummaryForeignKey());
		sobjectField.setSummaryOperation(TypeUtils.toString(field.getSummaryOperation()));
		if (field.getSummaryFilterItems() != null) {
			sobjectField.setSummaryFilterItems(Arrays.asList(field.getSummaryFilterItems()).stream()
					.map(filterItem -> toFilterItem(filterItem)).collect(Collectors.toList()));
		}
		if (!sobjectField.isTypePicklistBased() || field.getValueSet() == null) {
		    return;
		}

		ValueSet valueSet = field.getValueSet();
		// Indexes the describe's picklist values by their value, so each value setting finds its
		// entry by name.
		Map<String, com.raldefen.realfire.internal.connection.model.sobject.PicklistValue> pvMap = Dtils.toStringMap(sobjectField.getPicklistValues(), pv -> pv.getValue());

		if (valueSet.getValueSettings() == null) {
		    return;
		}

		for (ValueSettings vs : valueSet.getValueSettings()) {
			com.raldefen.realfire.internal.connection.model.sobject.PicklistValue pv = pvMap.get(vs.getValueName());
			if (pv != null) {
				pv.setControlledValues(
						Arrays.asList(vs.getControllingFieldValue()).stream().sorted().collect(Collectors.toList()));
			}
		}
	}

	private SobjectFieldSummaryFilterItem toFilterItem(FilterItem filterItem) {
		SobjectFieldSummaryFilterItem filterItem2 = new SobjectFieldSummaryFilterItem();
		filterItem2.setField(filterItem.getField());
		filterItem2.setOperation(TypeUtils.toString(filterItem.getOperation()));
		filterItem2.setValue(filterItem.getValue());
		filterItem2.setValueField(filterItem.getValueField());
		return filterItem2;
	}

	/**
	 * Runs a Tooling query on FieldDefinition for this object, with a batch size of 2000. The
	 * boolean flags of each row are copied onto the field with the same developer name, and rows
	 * matching no field are skipped. Errors whose message says "not supported" end the step
	 * silently, and any other error is rethrown to the quiet runner in enrichDetails.
	 */
	private void enrichFieldDefinitions(SobjectDetails details) {
	    String toolingQuery = "select developername, iscompactLayoutable, isfieldHistoryTracked, isindexed, islistFilterable, islistSortable, "
	            + "islistVisible, isworkflowFilterable from FieldDefinition "
	            + "where EntityDefinition.QualifiedApiName = '" + details.getName() + "'";

        // some objects are not supported by fielddefinition object, so let us just quit, no need to show this as error
        try {
            SoqlResponse response = toolingRestClient.query(toolingQuery, buildQueryOptions(2000));

            response.getRecords().forEach(r -> {
                SobjectField field = details.getField(TypeUtils.toString(r.get("developername")));
                if (field == null) return;
                field.setCompactLayoutable(TypeUtils.toBoolean(r.get("iscompactLayoutable")));
                field.setFieldHistoryTracked(TypeUtils.toBoolean(r.get("isfieldHistoryTracked")));
                field.setIndexed(TypeUtils.toBoolean(r.get("isindexed")));
                field.setListFilterable(TypeUtils.toBoolean(r.get("islistFilterable")));
                field.setListSortable(TypeUtils.toBoolean(r.get("islistSortable")));
                field.setListVisible(TypeUtils.toBoolean(r.get("islistVisible")));
                field.setWorkflowFilterable(TypeUtils.toBoolean(r.get("isworkflowFilterable")));
            });
        } catch (Exception exc) {
            if (exc.getMessage().contains("not supported")) return;
            throw exc;
        }
	}

	/**
	 * Needs Metadata API access. Looks up the resource by type and full name in the connection's
	 * metadata manager, for example "Account" + "." + a field name for a custom field. Lookup
	 * failures are swallowed, so the component keeps its current values.
	 */
	private void enrichComponent(MetadataType type, String fullName, Component component) {
		if (!connection.getSession().isHasMetadataApiAccess()) {
			return;
		}

		Dtils.runQuietly(() -> {
			MetadataResource customObjectRes = connection.getMetadataManager().findResource(
					type, fullName);
			if (customObjectRes != null) {
				copyMetadataFields(customObjectRes, component);
			}
		});
	}

	/**
	 * Copies the id, namespace, and created and last-modified audit data from the metadata
	 * resource onto the component.
	 */
	private void copyMetadataFields(MetadataResource res, Component component) {
		component.setCreatedById(res.getCreatedById());
		component.setCreatedByName(res.getCreatedByName());
		component.setCreatedDate(res.getCreatedDate());
		component.setId(res.getId());
		component.setLastModifiedById(res.getLastModifiedById());
		component.setLastModifiedByName(res.getLastModifiedByName());
		component.setLastModifiedDate(res.getLastModifiedDate());
		component.setNamespace(res.getNamespace());
	}

	/**
	 * Runs on every path that returns details, whether from workspace or server. It fills docs,
	 * links the connection, computes stats and prepares each field. Fields are then sorted by
	 * label without regard to case. It copies the summary's flags, sharing models and master label
	 * when a summary exists, links parent and child relationships back to this object and sorts
	 * child relationships by UI label.
	 */
	private void initializeDetails(SobjectSummary summary, SobjectDetails details) {
		ObjectDocs.INSTANCE.fillObjectDocs(details);
		details.setConnection(connection);

		details.setStats(statsCalculator.calculate(details));

		details.getFields().forEach(field -> {
			field.deriveValues();
			ObjectDocs.INSTANCE.fillFieldDocs(details, field);
			// A fresh counter per field restarts numbering at 1 for each picklist. Values A, B, C
			// get orders 1, 2, 3 in their current order.
			AtomicInteger counter = new AtomicInteger();
			if (field.getPicklistValues() != null) {
				field.getPicklistValues().forEach(val -> val.setOrder(counter.incrementAndGet()));
			}
		});

		// order the fields
		details.getFields().sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));

		// add details from summary
		if (summary != null) {
			details.setWorkflowEnabled(summary.isWorkflowEnabled());
			details.setCustomizable(summary.isCustomizable());
			details.setProcessEnabled(summary.isProcessEnabled());
			details.setAutoActivityCaptureEnabled(summary.isAutoActivityCaptureEnabled());
			details.setEverCreatable(summary.isEverCreatable());
			details.setEverDeletable(summary.isEverDeletable());
			details.setEverUpdatable(summary.isEverUpdatable());
			details.setMasterLabel(summary.getMasterLabel());
			details.setInternalSharingModel(summary.getInternalSharingModel());
			details.setExternalSharingModel(summary.getExternalSharingModel());
		}

		details.getParentFields().forEach(parentField -> {
			parentField.setConnection(connection);
			parentField.setObject(details);
		});

		details.getChildRelationships().forEach(childField -> {
			childField.setConnection(connection);
			childField.setObject(details);
		});

		// Sort child relationships by UI label
		details.setChildRelationships(details.getChildRelationships().stream()
				.sorted(TypeUtils.compare(r -> r.getUILabel()))
				.collect(Collectors.toList()));
	}

	/**
	 * Reads without a lock on the fast path, then rechecks under sobjectsListLock, so only one
	 * thread loads. The refresh event fires after the lock is released, and only when the loader
	 * reports a new or restamped list.
	 */
	public SobjectsList getSobjectsList(boolean refresh) {
		if (sobjectsList == null || refresh) {
			Pair<SobjectsList, Boolean> pair = null;
			synchronized (sobjectsListLock) {
				if (sobjectsList != null && !refresh) {
					return sobjectsList;
				}
				pair = loadSobjectsList(sobjectsList, refresh);
				sobjectsList = pair.getLeft();
			}

			if (pair.getRight()) {
				EventService.instance.fire(EventType.SobjectList_Refreshed, sobjectsList);
			}
		}
		return sobjectsList;
	}

	/**
	 * Cases: an in-memory list is reused with no event. A workspace list younger than seven days
	 * is cleaned, trimmed to what the license allows, documented and returned. Otherwise the
	 * server is asked, conditionally when a cached list exists, and a not-modified reply returns
	 * the cached list restamped and saved. With refresh true the workspace is not read, so the
	 * request is unconditional.
	 */
	private Pair<SobjectsList, Boolean> loadSobjectsList(SobjectsList sobjectsList, boolean refresh) {
		// We are already in synchronized state

		// Reuse the in-memory list unless a refresh is requested
		if (!refresh && sobjectsList != null) {
			return new Pair<>(sobjectsList, false);
		}

		Optional<SobjectsList> cachedSobjectsList = refresh ? Optional.empty()
				: workspaceCache.readSobjectsList(connection);

		if (!refresh && cachedSobjectsList.isPresent() && !isStale(cachedSobjectsList.get().getLastRefereshDatetime())) { // If present and not stale, then this is local cache
			SobjectsList foundSobjectsList = cachedSobjectsList.get();

			// Drop null entries
			foundSobjectsList.setSobjects(
					foundSobjectsList.getSobjects().stream().filter(Objects::nonNull).collect(Collectors.toList()));

			removeToolingOnlyObjects(foundSobjectsList);

			ObjectDocs.INSTANCE.fillListDocs(foundSobjectsList);

			foundSobjectsList.setConnection(connection);

			return new Pair<>(foundSobjectsList, true);
		}

		// Uses the list's last refresh time, whereas object details send their retrieval time.
		Map<String, Object> headers = new HashMap<>();
		if (cachedSobjectsList.isPresent() && cachedSobjectsList.get().getLastRefereshDatetime() != null) {
			headers.put("If-Modified-Since", httpDateFormat.format(cachedSobjectsList.get().getLastRefereshDatetime()));
		}

		logger.info("Refreshing Sobjects List from Server");
		try {
			SobjectsList objectsListDetails = partnerClient.listSobjects(headers);
			objectsListDetails.setConnection(connection);
			objectsListDetails.setLastRefereshDatetime(ZonedDateTime.now());
			objectsListDetails.setRetrievedDatetime(ZonedDateTime.now());

			// Drop null entries
			objectsListDetails.setSobjects(
					objectsListDetails.getSobjects().stream().filter(Objects::nonNull).collect(Collectors.toList()));

			// Tooling objects are merged in before docs and entity-definition enrichment, so
			// tooling-only entries also receive them.
			addToolingObjects(objectsListDetails);

			ObjectDocs.INSTANCE.fillListDocs(objectsListDetails);

			// Enrich the objects with metadata and entity definition details
			if (LicenseGuard.instance.currentLimits().allowsCustomBranding()) {
				objectsListDetails.getSobjects().forEach((o) -> {
				    if (session.isHasMetadataApiAccess()) {
				        enrichComponent(MetadataType.CustomObject, o.getName(), o);
				    }
				});
				injectEntityDefinitionInfo(objectsListDetails);
			}
			// The fresh list is saved to the workspace before it is returned, so a later
			// non-refresh load within seven days can use it.
			cacheSobjectsList(objectsListDetails);
			logger.info("Completed refreshing Sobjects List from Server with {} objects", objectsListDetails.getSobjects().size());
			return new Pair<>(objectsListDetails, true);
		} catch (RestException exc) {
			if (exc.isNotModified()) { // No modification since last refresh, so return previous sobjectlist
				// Update the last refresh date and cache it again
				SobjectsList sobjectsListCached = cachedSobjectsList.get();
				ObjectDocs.INSTANCE.fillListDocs(sobjectsListCached);
				sobjectsListCached.setLastRefereshDatetime(ZonedDateTime.now());
				cacheSobjectsList(sobjectsListCached);
				sobjectsListCached.setConnection(connection);
				return new Pair<>(sobjectsListCached, true);
			}
			throw exc;
		}
	}

	private void cacheSobjectsList(SobjectsList sobjectsList) {
		workspaceCache.saveSobjectsList(connection, sobjectsList);
	}

	/**
	 * Queries EntityDefinition in pages of 250 names with an IN list and a batch size of 1000. For
	 * example, 600 objects give pages of 250, 250 and 100, so three queries. Each row updates the
	 * summary whose name matches QualifiedApiName, and unmatched rows are skipped. Any exception
	 * stops the remaining pages and is logged, and the list is still used.
	 */
	private void injectEntityDefinitionInfo(final SobjectsList sobjectsList) {
		if (sobjectsList.getSobjects().isEmpty()) {
			logger.warn("Sobjects list is empty inside injectInfoFromEntityDefinitions, which is odd!");
			return;
		}

		try {
			List<String> sobjectNames = sobjectsList.getSobjects().stream().map(SobjectSummary::getName)
					.collect(Collectors.toList());
			List<List<String>> pages = partition(sobjectNames, 250);
			pages.forEach((p) -> {
				String query = "select QualifiedApiName," + "IsAutoActivityCaptureEnabled, " + "IsEverCreatable, "
						+ "IsEverDeletable, " + "IsEverUpdatable, " + "masterLabel, "
						+ "IsSearchLayoutable, IsCompactLayoutable, " + "IsWorkflowEnabled, IsCustomizable, "
						+ "IsProcessEnabled, ExternalSharingModel, InternalSharingModel from EntityDefinition"
						+ " where QualifiedApiName in " + UiUtils.joinQuoted(p);

				SoqlResponse response = partnerClient.querySoql(query, false, buildQueryOptions(1000));
				response.getRecords().forEach((m) -> {
					SobjectSummary summary = sobjectsList
							.getSobjectSummary(response.getString(m, "QualifiedApiName"));
					if (summary != null) {
						summary.setAutoActivityCaptureEnabled(
								response.getBoolean(m, "IsAutoActivityCaptureEnabled"));
						summary.setEverCreatable(response.getBoolean(m, "IsEverCreatable"));
						summary.setEverDeletable(response.getBoolean(m, "IsEverDeletable"));
						summary.setEverUpdatable(response.getBoolean(m, "IsEverUpdatable"));
						summary.setSearchLayoutable(response.getBoolean(m, "IsSearchLayoutable"));
						summary.setCompactLayoutable(response.getBoolean(m, "IsCompactLayoutable"));
						summary.setWorkflowEnabled(response.getBoolean(m, "IsWorkflowEnabled"));
						summary.setCustomizable(response.getBoolean(m, "IsCustomizable"));
						summary.setProcessEnabled(response.getBoolean(m, "IsProcessEnabled"));
						summary.setExternalSharingModel(response.getString(m, "ExternalSharingModel"));
						summary.setInternalSharingModel(response.getString(m, "InternalSharingModel"));
						summary.setMasterLabel(response.getString(m, "masterLabel"));
					}
				});
			});
		} catch (Exception exc) {
		    exc.printStackTrace();
			logger.error("Exception while retrieving the information from entity definition", exc);
		}
	}

	/**
	 * Mirrors addToolingObjects: a list cached while SOQL editing was enabled loses its
	 * tooling-only entries when loaded without it. Entries shared with the partner API stay.
	 */
	private void removeToolingOnlyObjects(SobjectsList sobjectsList) {
		if (LicenseGuard.instance.isSoqlEditingEnabled()) {
			return;
		}

		sobjectsList.setSobjects(sobjectsList.getSobjects().stream().filter(s -> !s.isToolingApiOnlyObject())
				.collect(Collectors.toList()));
	}

	/**
	 * Only with SOQL editing enabled. Objects already listed are flagged as Tooling API objects.
	 * The rest are collected first, so the lookups in the first loop see only the original
	 * entries. Each collected object then becomes a new summary built from the describe flags and
	 * marked both tooling and tooling-only.
	 */
	private void addToolingObjects(SobjectsList sobjectsList) {
		if (!LicenseGuard.instance.isSoqlEditingEnabled()) {
			return;
		}

		DescribeGlobalResult globalDescribe = toolingClient.describeGlobal();
		List<DescribeGlobalSObjectResult> newObjects = new ArrayList<>();
		for (DescribeGlobalSObjectResult sobject : globalDescribe.getSobjects()) {
			if (sobjectsList.getSobjectSummary(sobject.getName()) != null) {
				sobjectsList.getSobjectSummary(sobject.getName()).setToolingApiObject(true);
			} else {
				newObjects.add(sobject);
			}
		}
		for (DescribeGlobalSObjectResult newObject : newObjects) {
			SobjectSummary summary = new SobjectSummary();
			summary.setActivateable(newObject.getActivateable());
			summary.setCreateable(newObject.getCreateable());
			summary.setCustom(newObject.getCustom());
			summary.setCustomSetting(newObject.getCustomSetting());
			summary.setDeletable(newObject.getDeletable());
			summary.setDeprecatedAndHidden(newObject.getDeprecatedAndHidden());
			summary.setFeedEnabled(newObject.getFeedEnabled());
			summary.setHasSubtypes(newObject.getHasSubtypes());
			summary.setKeyPrefix(newObject.getKeyPrefix());
			summary.setLabel(newObject.getLabel());
			summary.setLabelPlural(newObject.getLabelPlural());
			summary.setLayoutable(newObject.getLayoutable());
			summary.setMergeable(newObject.getMergeable());
			summary.setMruEnabled(newObject.getMruEnabled());
			summary.setName(newObject.getName());
			summary.setQueryable(newObject.getQueryable());
			summary.setReplicateable(newObject.getReplicateable());
			summary.setRetrieveable(newObject.getRetrieveable());
			summary.setSearchable(newObject.getSearchable());
			summary.setTriggerable(newObject.getTriggerable());
			summary.setUndeletable(newObject.getUndeletable());
			summary.setUpdateable(newObject.getUpdateable());

			summary.setToolingApiObject(true);
			summary.setToolingApiOnlyObject(true);
			sobjectsList.add(summary);
		}
	}

	/**
	 * Empties only the in-memory map. Later describes fall back to the workspace cache or the
	 * server.
	 */
	public void clearDetailsCache() {
		detailsCache.clear();
	}

	public SalesforceConnection getConnection() {
		return this.connection;
	}

	/**
	 * Null counts as stale. Otherwise a copy is stale once seven days have passed, so a
	 * six-day-old copy is fresh and an eight-day-old one is not.
	 */
	private boolean isStale(ZonedDateTime retrievedDatetime) {
		if (retrievedDatetime == null) {
			return true;
		}
		return retrievedDatetime.plusDays(7).isBefore(ZonedDateTime.now());
	}

	/**
	 * True when the details are in memory or in the workspace cache, regardless of staleness.
	 */
	public boolean isCached(String sobjectName) {
		if (detailsCache.containsKey(sobjectName) || workspaceCache.hasSobjectDetails(connection, sobjectName))
			return true;
		return false;
	}

	/**
	 * May trigger a lazy load of the object list, including server calls.
	 */
	public boolean hasSobjectSummary(String sobjectName) {
		if (getSobjectsList(false).getSobjectSummary(sobjectName) != null)
			return true;
		return false;
	}

	/**
	 * Loads the object list lazily when needed. Unknown names return null after a warning, so
	 * callers must handle a missing summary.
	 */
	public SobjectSummary getSobjectSummary(String sobjectName) {
		SobjectSummary summary = getSobjectsList(false).getSobjectSummary(sobjectName);
		if (summary == null) {
		    logger.warn("Summary is null for " + sobjectName);
		}
		return summary;
	}

	public SobjectRecordCounts getRecordCounts() {
		return partnerClient.getRecordCounts();
	}

	/**
	 * Replaces the list without taking sobjectsListLock or firing an event, then clears the list's
	 * cache and saves it to the workspace. The argument must be non-null, since clearCache is
	 * called on it.
	 */
	public void setSobjectsList(SobjectsList sobjectsList) {
		this.sobjectsList = sobjectsList;
		this.sobjectsList.clearCache();
		this.workspaceCache.saveSobjectsList(connection, this.sobjectsList);
	}

	/**
	 * Fetches when absent or forced, and fires Listviews_Refreshed only in that case. Otherwise
	 * the cached list views are returned without a server call.
	 */
	public ListViews getListViews(String sobjectName, boolean forceRefresh, IProgressMonitor monitor) {
		if (!listViewsCache.containsKey(sobjectName) || forceRefresh) {
			ListViews listViews = fetchListViews(monitor, sobjectName);
			listViewsCache.put(sobjectName, listViews);
			EventService.instance.fire(EventType.Listviews_Refreshed, listViews);
		}

		return listViewsCache.get(sobjectName);
	}

	/**
	 * The object must be in the object list, since its summary is dereferenced. Tooling-only
	 * objects get an empty list. Views are sorted by their natural order after every page has been
	 * added.
	 */
	private ListViews fetchListViews(IProgressMonitor monitor, String sobjectName) {
		monitor.subTask("Fetching Listviews...");
		ListViews listViews = new ListViews().setConnection(connection);
		if (!getSobjectSummary(sobjectName).isToolingApiOnlyObject()) {
			fetchListViewPage(monitor, listViews, partnerClient.listListViews(sobjectName));
		}
		Collections.sort(listViews.getListViews());
		return listViews;
	}

	/**
	 * Appends each page in order and follows the next-records URL through fetchListViewNextPage
	 * until the response reports done. Cancellation is checked before each follow-up, so three
	 * pages mean two follow-up calls and two checks.
	 */
	private void fetchListViewPage(IProgressMonitor monitor, ListViews listViews, GetListViewsResponse response) {
		listViews.getListViews().addAll(response.getListviews());
		if (!response.isDone()) {
			if (monitor.isCanceled()) {
				throw new UserCanceledException();
			}
			fetchListViewNextPage(monitor, listViews, response.getNextRecordsUrl());
		}
	}

	private void fetchListViewNextPage(IProgressMonitor monitor, ListViews listViews, String url) {
		fetchListViewPage(monitor, listViews, partnerClient.listListViewsNextBatch(url));
	}

	/**
	 * Returns the query from the partner client's list view describe for the given object name and
	 * id.
	 */
	public String getRecordQuery(String sobjectName, String recordId) {
		return partnerClient.describeListView(sobjectName, recordId).getQuery();
	}

	/**
	 * Parses the limits JSON into limit name and a map holding Max and Remaining, defaulting
	 * unparseable values to -1. Used is computed only when Max is positive and Remaining is not
	 * negative. Example: Max 15000 and Remaining 14000 give Used 1000, and the percentage
	 * simplifies to 100 × Used / Max, about 6.67.
	 */
	public OrgLimits getOrgLimits(IProgressMonitor monitor) {
		String orgLimitsJson = partnerClient.getOrgLimits();
		Map<String, ?> orgLimitsMap = jsonMapper.toObject(orgLimitsJson);
		OrgLimits orgLimits = new OrgLimits();
		orgLimits.setConnection(connection);
		for (String key : orgLimitsMap.keySet()) {
			Map<String, Object> limitMap = (Map<String, Object>) orgLimitsMap.get(key);
			OrgLimitEntry limitEntry = new OrgLimitEntry().setName(toLimitName(key))
					.setMax(Dtils.parseInt(limitMap.get("Max"), -1)).setRemaining(Dtils.parseInt(limitMap.get("Remaining"), -1));
			limitEntry.setConnection(connection.getName());
			if (limitEntry.getMax() > 0 && limitEntry.getRemaining() >= 0) {
				limitEntry.setUsed(limitEntry.getMax() - limitEntry.getRemaining());
				limitEntry.setUsedPercentage(100.0 * ((double) limitEntry.getMax() - (limitEntry.getMax() - limitEntry.getUsed())) / limitEntry.getMax());
			}
			orgLimits.add(limitEntry);
		}

		return orgLimits;
	}

	/**
	 * Splits camel case into words. For example, DailyApiRequests becomes "Daily Api Requests".
	 */
	private String toLimitName(String key) {
		return StringUtils.join(splitByCharacterTypeCamelCase(key), ' ');
	}

	public SessionRestClient getRestClient() {
		return this.restClient;
	}

	/**
	 * Decodes the fetched bytes as UTF-8. Content in another charset is decoded the same way.
	 */
	public String getWebContent(String url) {
		logger.info("Getting web content for path {}", url);

		return new String(fetchWebContent(url), StandardCharsets.UTF_8);
	}

	public byte[] getWebContentBytes(String url) {
		return fetchWebContent(url);
	}

	/**
	 * First requests the frontdoor URL with the session id and retURL "/", then requests the
	 * target on the same client. The body is scanned for redirects to the server URL with ec=302,
	 * which throw SessionExpiredException. An access-level reason becomes a BusinessException with
	 * a fixed message, and other throwables not caught earlier become SystemException naming the
	 * URL.
	 */
	private byte[] fetchWebContent(String url) {
		try {
			instanceClient.get(buildFrontdoorUrl(mapOf("retURL", "/")), null);

			HttpResponse response = instanceClient.get(url, null);

			byte[] bytes = instanceClient.readBytes(response);
			String html = new String(bytes, StandardCharsets.UTF_8);
			if (html.contains("window.location.href ='" + session.getServerUrl() + "?ec=302") ||
					html.contains("SfdcApp.projectOneNavigator.handleRedirect('" + session.getServerUrl() + "?ec=302") ||
					html.contains("window.location.replace('" + session.getServerUrl() + "?ec=302")) {
				throw new SessionExpiredException();
			}

			return bytes;
		} catch (RestException exc) {
			if (exc.getReason().contains("You do not have the level of access necessary to perform the operation you requested")) {
				throw new BusinessException("Authorization Error: You do not have the level of access necessary to perform the operation you requested");
			}
			throw exc;
		} catch (BusinessException exc) {
			throw exc;
		} catch (Throwable exc) {
			throw new SystemException("Exception while getting web content at " + url, exc);
		}
	}

	/**
	 * Appends each parameter as &key=value to the server's frontdoor path after the session id.
	 * For example, retURL "/" gives server + "/secur/frontdoor.jsp?sid=" + session id +
	 * "&retURL=/". Null parameters add nothing.
	 */
	public String buildFrontdoorUrl(Map<String, String> params) {
		StringBuilder paramString = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				paramString.append("&").append(key).append("=").append(params.get(key));
			}
		}

		String frontdoorUrl = session.getServerUrl() + "/secur/frontdoor.jsp?sid=" + session
				.getSessionId() + paramString.toString();
		return frontdoorUrl;
	}

	/**
	 * Uses the same frontdoor-then-get sequence as fetchWebContent, creates the parent directories
	 * and streams the response body into the file. The stream is closed quietly after copying, and
	 * the same exception mapping applies.
	 */
	public File downloadWebContent(String url, File file) {
		try {
			instanceClient.get(buildFrontdoorUrl(mapOf("retURL", "/")), null);

			HttpResponse response = instanceClient.get(url, null);

			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			IOUtils.copy(response.getEntity().getContent(), fos);
			Dtils.runQuietly(fos::close);
			return file;
		} catch (RestException exc) {
			if (exc.getReason().contains("You do not have the level of access necessary to perform the operation you requested")) {
				throw new BusinessException("Authorization Error: You do not have the level of access necessary to perform the operation you requested");
			}
			throw exc;
		} catch (BusinessException exc) {
			throw exc;
		} catch (Throwable exc) {
			throw new SystemException("Exception while getting web content at " + url, exc);
		}
	}

	/**
	 * Every query path sends its batch size in the Sforce-Query-Options header. For example, 2000
	 * gives "batchSize=2000".
	 */
	private Map<String, Object> buildQueryOptions(int batchSize) {
		Map<String, Object> headers = new HashMap<>();
		headers.put("Sforce-Query-Options", "batchSize=" + batchSize);
		return headers;
	}

	/**
	 * Static, so it stops the pool for all instances, waiting up to 30 seconds and ignoring
	 * interruption. After it runs, the pool rejects later asynchronous enrichment submits, as any
	 * shut-down ExecutorService does.
	 */
	public static void shutdown() {
		if (objectEnricherPool != null) {
			objectEnricherPool.shutdown();
			Dtils.runQuietly(() -> objectEnricherPool.awaitTermination(30, TimeUnit.SECONDS));
		}
	}
}
