/*
 * Connects one saved configuration to a Salesforce org and exposes queries, record changes, object
 * metadata, record counts, attachment transfer, debug tracing and browser links on top of that
 * connection. Connecting creates a session by OAuth token, by browser OAuth flow or by password,
 * then builds every API client from that session and sets the shared `connected` flag. Most public
 * methods reach the org through getSoqlService or getMetadataService, which connect on demand
 * first. On SessionExpiredException they call reconnect and retry. The helper services are created
 * once in the constructor, each holding this connection, and their caches are cleared on
 * disconnect. Nearly every entry point also records this instance as the static most recently used
 * connection.
 */
package com.raldefen.realfire.internal.connection;

import static com.raldefen.common.core.type.TypeUtils.compare;
import static com.raldefen.common.core.utils.Dtils.fromCsv;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.mapOf;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.normalizeFilePath;
import static com.raldefen.common.core.utils.Dtils.replaceVars;
import static com.raldefen.common.core.utils.Dtils.runQuietly;
import static com.raldefen.common.core.utils.Dtils.tryOf;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBetween;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.mime.MimeUtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataMessage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgInfo;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.realfire.internal.connection.api.ApexExecutor;
import com.raldefen.realfire.internal.connection.api.MetadataApiClient;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.api.PartnerApiClient;
import com.raldefen.realfire.internal.connection.api.ToolingApi;
import com.raldefen.realfire.internal.connection.api.ToolingRestApiClient;
import com.raldefen.realfire.internal.connection.fieldhistory.FieldHistoryQuery;
import com.raldefen.realfire.internal.connection.metadata.MetadataHandler;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.FieldPreviewContent;
import com.raldefen.realfire.internal.connection.model.FieldPreviewValue;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.OAuthInitResponse;
import com.raldefen.realfire.internal.connection.model.OrgLimits;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SobjectRecordCount;
import com.raldefen.realfire.internal.connection.model.SobjectRecordCounts;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.model.valueset.ValueSetRecord;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.debuglogs.model.LogLevel;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisContent;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.listviewmgmt.ListViewManager;
import com.raldefen.realfire.internal.metadatadb.MetadataDatabase;
import com.raldefen.realfire.internal.model.ComponentType;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewLoader;
import com.raldefen.realfire.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.realfire.internal.reportsmgmt.ReportCache;
import com.raldefen.realfire.internal.restclient.RestException;
import com.raldefen.realfire.internal.restclient.SessionRestClient;
import com.raldefen.realfire.internal.soqlexplain.model.Plan;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.realfire.internal.ui.ExpiringCache;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.UserManager;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.internal.compareprosets.ProsetSecurityService;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.raldefen.realfire.ui.model.ObjectComponent;
import com.raldefen.realfire.ui.model.RemoteDetailsObject;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.soap.tooling.DeleteResult;
import com.sforce.soap.tooling.SaveResult;
import com.sforce.soap.tooling.sobject.DebugLevel;
import com.sforce.soap.tooling.sobject.TraceFlag;
import com.sforce.ws.bind.XmlObject;

import java.io.File;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality and hash code depend only on the configuration, so two instances built from equal
 * configurations are interchangeable in sets and maps. Natural ordering is by name, ignoring case.
 */
public class SalesforceConnection extends RemoteDetailsObject implements SfdcConn, ConnectionProvider,
	Comparable
{
	/**
	 * The logger uses a fixed category name rather than this class's name, so its output appears
	 * under that category.
	 */
	private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.connection.Connection");

	/**
	 * Lower-case names of objects that accurate record counting never queries.
	 * countRecordsForObjects lower-cases each object name before checking this list, so any entry
	 * added here must also be lower case to match.
	 */
	private static final List<String> excludedObjectNames = listOf("contentdocumentlink",
		"contentfolderitem",
		"contentfoldermember",
		"entityparticle",
		"fielddefinition",
		"listviewchartinstances",
		"ownerchangeoptioninfo",
		"picklistvalueinfo",
		"relationshipdomain",
		"relationshipinfo",
		"searchlayout",
		"userentityaccess",
		"userfieldaccess",
		"backgroundoperationresult",
		"datastatistics",
		"dataclouddandbcompany",
		"eventbussubscriber",
		"fieldhistoryarchive",
		"flexqueueitem",
		"ideacomment",
		"listviewchartinstance",
		"outgoingemail",
		"outgoingemailrelation",
		"platformaction",
		"subscriberpackage",
		"userappmenuitem",
		"userrecordaccess",
		"vote",
		"collaborationgrouprecord",
		"datacloudaddress",
		"loginevent");

	/**
	 * Palette of hex color strings. randomRgb picks from it when a configuration has no color yet.
	 */
	private static final List<String> colorPalette = listOf("#000000", "#ffffff", "#ffc0cb", "#008080",
		"#ffe4e1", "#ff0000", "#ffd700", "#00ffff", "#d3ffce", "#ff7373", "#40e0d0", "#0000ff", "#eeeeee",
		"#e6e6fa", "#ffa500", "#b0e0e6", "#cccccc", "#f0f8ff", "#333333", "#7fffd4", "#800080", "#00ff00",
		"#f6546a",
		"#c0c0c0", "#666666", "#003366", "#c6e2ff", "#fa8072", "#faebd7", "#20b2aa", "#ffc3a0", "#00ced1",
		"#088da5",
		"#ffb6c1", "#468499", "#ffff00", "#fff68f", "#ff6666", "#800000", "#66cdaa", "#f08080", "#f5f5f5",
		"#ff00ff",
		"#008000", "#990000", "#660066", "#808080", "#afeeee", "#81d8d0", "#ff7f50", "#cbbeb5", "#0e2f44",
		"#8b0000",
		"#b4eeb4", "#ff4040", "#ffdab9", "#f5f5dc", "#daa520", "#c0d6e4", "#dddddd", "#c39797", "#00ff7f",
		"#66cccc",
		"#cc0000", "#0099cc", "#999999", "#b6fcd5", "#a0db8e", "#3b5998", "#3399ff", "#ccff00", "#794044",
		"#6dc066",
		"#ffff66", "#8a2be2", "#f7f7f7", "#000080", "#31698a", "#191970", "#191919", "#6897bb", "#ff4444",
		"#404040",
		"#4169e1");

	/**
	 * One generator is shared by all connections. Colors are picked uniformly at random, so two
	 * connections can end up with the same color.
	 */
	private static Random colorRandom = new Random();

	/**
	 * Levels used by executeApexDefault. Apex code is at DEBUG so that System.debug output reaches
	 * the log text, which getObjectNameForId and listTestClasses parse. Every other listed
	 * category is NONE to keep that log small.
	 */
	private static final DebugLogLevels defaultDebugLogLevels = new DebugLogLevels(mapOf(
		LogCategory.APEX_CODE, LogLevel.DEBUG,
		LogCategory.CALLOUT, LogLevel.NONE,
		LogCategory.APEX_PROFILING, LogLevel.NONE,
		LogCategory.DB, LogLevel.NONE,
		LogCategory.SYSTEM, LogLevel.NONE,
		LogCategory.VALIDATION, LogLevel.NONE,
		LogCategory.VISUALFORCE, LogLevel.NONE,
		LogCategory.WORKFLOW, LogLevel.NONE));

	/**
	 * The connection used most recently, returned by getInstance. It is set on connect, on group
	 * refresh, on URL opening and by every runWithRetry call, so it follows whichever connection
	 * last did work.
	 */
	private static SalesforceConnection currentConnection = null;

	private ConnectionConfig config;
	/**
	 * Built lazily by getComponentGroups and set to null by resetState, so the next access after a
	 * disconnect rebuilds it.
	 */
	private List<ComponentGroup> componentGroups = null;
	/**
	 * Set true at the end of doConnect and of a successful reconnect. Set false by disconnect and
	 * at the start of reconnect. ensureConnected and the service getters decide whether to connect
	 * by reading this flag.
	 */
	private boolean connected = false;
	private boolean detailsLoaded = false;
	/**
	 * Replaced with a new object by doConnect. reconnect instead updates the existing object
	 * through setNewSession, so API clients that already hold it keep working without being
	 * rebuilt.
	 */
	private SfdcSession session;
	/**
	 * Set to null on every connect and whenever the objects group is refreshed.
	 */
	private Map<String, ObjectComponent> objectComponentsByName;
	private Color connectionColor;
	private boolean apiOnlyMode;
	private SfdcSoapConnection soapConnection;
	private SfdcRestConnection restConnection;
	private PartnerApi partnerApi;
	private MetadataApiClient metadataApiClient;
	private ApexExecutor apexExecutor;
	private MetadataHandler metadataHandler;
	private com.raldefen.realfire.internal.view.explorer.MetadataHandler explorerMetadataHandler;
	private ToolingApi toolingApi;
	private File fieldPreviewFile;
	/**
	 * Filled by getTriggerNames and dropped by resetState.
	 */
	private Map<String, String> triggerNamesByPrefix; // Trigger name with namespace prefix to TableEnumOrId
	private List<EmailLogFile> emailLogFiles;
	private DateTimeFormatter dateTimeFormatter;
	private UserManager userManager;
	private ProsetManager prosetManager;
	private ConnectionHolder connectionHolder;
	private FieldHistoryQuery fieldHistoryQuery;
	private ProsetSecurityService prosetSecurityService;
	private SetupEntityCache setupEntityCache;
	private ListViewManager listViewManager;
	private ReportCache reportCache;
	private RecordPreviewLoader recordPreviewLoader;
	private MetadataQueries metadataQueries;

	/**
	 * Analyses keyed by uuid, with keys matched ignoring case.
	 */
	private Map<String, FieldDataAnalysisContent> fieldDataAnalyses = newMapIgnoreCase();
	private PartnerApiClient partnerApiClient;
	private ToolingRestApiClient toolingRestApiClient;
	private LoginHandler loginHandler;
	/**
	 * Cleared on every doConnect, so messages never carry over from an earlier session.
	 */
	private List<MetadataMessage> metadataMessages = new ArrayList<>();
	private List<ValueSetRecord> valueSetRecords;
	private GroupAssignmentService groupAssignmentService;
	private UserRecord currentUser;
	private ConnectionSobjects connectionSobjects;
	private ConnectionProperties connectionProperties = new ConnectionProperties();
	private OrgInfo orgInfo;
	/**
	 * Maps a three-character key prefix to an object name. Built lazily by getKeyPrefixMap and
	 * dropped whenever the sobjects list is reloaded with clearCache.
	 */
	private Map<String, String> keyPrefixToObjectName;
	/**
	 * Lock held by connectIfNeeded, so only one thread at a time can run doConnect.
	 */
	private Object activeOperationsLock = new Object();
	/**
	 * Number of jobs currently running through runWithProgressFlag or runCounted, read by
	 * getActiveOperationCount.
	 */
	private AtomicInteger activeOperationCount = new AtomicInteger();
	/**
	 * Checked by requireMetadataApi and reset to false by resetState.
	 */
	private boolean hasMetadataApi;

	/**
	 * Only wires up the helper services, each holding this connection. No network call is made
	 * here, so the object starts disconnected until connect, connectIfNeeded or ensureConnected
	 * runs.
	 */
	public SalesforceConnection(ConnectionConfig connectionConfig)
	{
		this.config = connectionConfig;

		userManager = new UserManager(this);
		prosetManager = new ProsetManager(this);
		groupAssignmentService = new GroupAssignmentService(this);
		connectionHolder = new ConnectionHolder(this);
		loginHandler = new LoginHandler();
		fieldHistoryQuery = new FieldHistoryQuery(this);
		explorerMetadataHandler = new com.raldefen.realfire.internal.view.explorer.MetadataHandler(this);
		listViewManager = new ListViewManager(this);
		reportCache = new ReportCache(this);
		recordPreviewLoader = new RecordPreviewLoader(this);
		connectionSobjects = new ConnectionSobjects(this);
		metadataQueries = new MetadataQueries(this);
		prosetSecurityService = new ProsetSecurityService(this);
	}

	/**
	 * A null or empty list triggers loadObjectGroup, which fetches the sobjects list and may
	 * therefore connect. Only the OBJECTS group is ever built.
	 */
	public List<ComponentGroup> getComponentGroups()
	{
		if (componentGroups == null || componentGroups.size() == 0)
		{
			loadObjectGroup();
		}

		return componentGroups;
	}

	public SfdcSession getSession()
	{
		// A missing session forces reconnect. That shows a progress dialog and throws
		// UserCanceledException if connecting does not complete.
		if (session == null)
		{
			reconnect();
		}
		return session;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean isDetailsLoaded()
	{
		return detailsLoaded;
	}

	public void setDetailsLoaded(boolean detailsLoaded)
	{
		this.detailsLoaded = detailsLoaded;
	}

	/**
	 * Connects again so that a new session is created.
	 */
	public void reconnect()
	{
		// The flag is cleared first, so a cancelled or failed attempt leaves the connection marked
		// disconnected.
		connected = false;

		UiUtils.runWithProgress("Re-connecting to " + getName() + "...", -1, monitor -> {
			// Create new session only if it is not the first connection attempt
			if (session != null && restConnection != null)
			{
				session.setNewSession(createSession(monitor));
				restConnection.connect();
			}
			else
			{
				connectIfNeeded(monitor, false, true);
			}
			connected = true;
		});

		// connected becomes true only when the progress job finishes its body, so any cancel or
		// failure inside it ends up here as a cancellation.
		if (!connected)
			throw new UserCanceledException();
	}

	/**
	 * Call with active progress monitor
	 * 
	 * @param monitor
	 */
	public void connect(IProgressMonitor monitor)
	{
		// Connects with events fired and without loading object components. It returns at once if
		// already connected.
		connectIfNeeded(monitor, false, true);
	}

	/**
	 * Connects if the connection is not yet established.
	 */
	public void connectIfNeeded(IProgressMonitor monitor, boolean loadObjectComponents,
		boolean fireEvents)
	{
		// Double-checked: the unlocked check keeps the common path cheap, and the second check
		// under the lock stops a thread that was waiting from connecting a second time.
		if (isConnected())
			return;

		synchronized (activeOperationsLock)
		{
			if (isConnected())
				return;

			doConnect(monitor, loadObjectComponents, fireEvents);
		}
	}

	private void doConnect(IProgressMonitor monitor, boolean loadObjectComponents, boolean fireEvents)
	{
		// The license limit is checked before any login, so going over the limit fails without
		// contacting the org.
		LicenseGuard.instance.requireSalesforceConnectionsWithinLimit();

		// When already connected, the only case that continues past this point is a request with
		// loadObjectComponents set, which rebuilds the session and all clients.
		if (restConnection != null && isConnected())
		{
			if (!loadObjectComponents)
				return;
		}

		session = createSession(monitor);
		// Every client is built from the one new session. The order matters: metadataHandler needs
		// metadataApiClient, and the REST and SOAP wrappers take the clients created before them.
		partnerApi = new PartnerApi(this, session);
		apexExecutor = new ApexExecutor(this, session);
		toolingApi = new ToolingApi(this, session);
		metadataApiClient = new MetadataApiClient(this, session);
		metadataHandler = new MetadataHandler(this, metadataApiClient);
		partnerApiClient = new PartnerApiClient(this, session);
		toolingRestApiClient = new ToolingRestApiClient(this, session);
		restConnection = new SfdcRestConnection(this, toolingApi, metadataApiClient,
			partnerApiClient, toolingRestApiClient);
		soapConnection = new SfdcSoapConnection(this, metadataApiClient, partnerApi, toolingApi);

		metadataMessages.clear();
		// The flag must be true before getOrgInfo runs. getOrgInfo queries through getSoqlService,
		// whose ensureConnected would otherwise start another connect from inside this one.
		connected = true;
		detailsLoaded = false;
		setLastConnectTime(new Date());
		objectComponentsByName = null;
		SalesforceConnection.currentConnection = this;
		// Org details are loaded now so later getOrgInfo calls return the cached value.
		// loadOrgInfo catches its own failures.
		runQuietly(() -> getOrgInfo()); // Cache organization details

		if (fireEvents)
		{
			EventService.instance.fire(EventType.Entity_Refreshed, this);
			EventService.instance.fire(EventType.Connection_Connected, this);
		}

		// Cached metadata from an earlier session is invalidated before the project named after
		// the connection is opened.
		MetadataDatabase.instance.invalidate();
		ProjectService.instance.openProject(getName());
	}

	/**
	 * Chooses among three ways to log in. An OAuth configuration with an id URL and an access
	 * token logs in with the token. An OAuth configuration missing either runs the browser flow
	 * and stores the resulting tokens, username and id URL. Any other configuration logs in with
	 * username and password. When a token login fails as forbidden or with "Bad_Id", a new token
	 * is obtained and the whole method runs again.
	 */
	private SfdcSession createSession(IProgressMonitor monitor)
	{
		SfdcSession session;

		ConnectionService credService = ConnectionService.instance;

		if (isOAuth())
		{
			String accessToken = credService.getAccessToken(config);

			if (isBlank(config.getIdUrl()) || isBlank(accessToken))
			{
				// Use oauth browser workflow
				OAuthInitResponse initResult = loginHandler.initOAuth(monitor, true, getName(),
					config.getUsername(), config.getOrgType(), config.getVersion());
				// The username is checked before any token is stored, so logging in as a different
				// user saves nothing.
				checkUsernameMatch(config, initResult);

				OAuthStatusResponse oauthStatus = initResult.getOauthStatus();
				credService.setAccessToken(config, oauthStatus.getAccessToken());
				credService.setRefreshToken(config, oauthStatus.getRefreshToken());
				config.setUsername(initResult.getLoginResponse().getUsername());
				config.setIdUrl(oauthStatus.getIdUrl());

				credService.updateConnection(config);

				session = initResult.getLoginResponse();
			}
			else
			{
				try
				{
					session = loginHandler.loginWithOAuthToken(config.getOrgType(), config.getIdUrl(),
						accessToken, config.getVersion());
					// The configuration takes the username from the live session and is saved, so
					// it records the user the token actually belongs to.
					config.setUsername(session.getUsername());
					ConnectionService.instance.saveConnections();
				}
				catch (RestException ex)
				{
					// Only a forbidden response or a message containing "Bad_Id" leads to token
					// renewal. Every other RestException is rethrown unchanged.
					if (ex.isForbidden()
						|| (isNotBlank(ex.getMessage()) && ex.getMessage().contains("Bad_Id")))
					{
						// Try refreshing token and create connection again
						String refreshToken = credService.getRefreshToken(config);
						if (isNotBlank(refreshToken))
						{
							String newAccessToken = loginHandler.refreshAccessToken(getConfig(),
								refreshToken);
							if (isNotBlank(newAccessToken))
							{
								credService.setAccessToken(config, newAccessToken);
							}
							else
							{
								refreshOAuthToken(monitor);
							}
						}
						else
						{
							refreshOAuthToken(monitor);
						}

						// The retry reads the newly stored access token back from the credential
						// service and takes the token-login path again.
						return createSession(monitor);
					}
					else
						throw ex;
				}
			}
		}
		else
		{
			String password = credService.getPassword(config);
			session = loginHandler.loginWithCredentials(config.getName(), config.getUsername(), password,
				config.getOrgType(), config.getVersion());
		}
		return session;
	}

	private void checkUsernameMatch(ConnectionConfig config, OAuthInitResponse initResult)
	{
		if (config.getUsername() != null && !initResult.getLoginResponse().getUsername()
			.equalsIgnoreCase(config.getUsername()))
		{
			throw new BusinessException("Connected to different username ["
				+ initResult.getLoginResponse().getUsername()
				+ "] than the one connection was initialized with ["
				+ config.getUsername()
				+ "]. "
				+ "Please create different connection if usernames are different.");
		}
	}

	/**
	 * Runs the browser OAuth flow again and saves the new tokens and id URL. The username is not
	 * written here; the createSession retry that follows copies it from the session.
	 */
	private void refreshOAuthToken(IProgressMonitor monitor)
	{
		// Also refresh the connection with same config but with new access
		// token and id token
		OAuthInitResponse initResult = loginHandler.initOAuth(monitor, true, getName(),
			config.getUsername(), config.getOrgType(), config.getVersion());
		checkUsernameMatch(config, initResult);
		OAuthStatusResponse oauthStatus = initResult.getOauthStatus();
		ConnectionService.instance.setAccessToken(config, oauthStatus.getAccessToken());
		ConnectionService.instance.setRefreshToken(config, oauthStatus.getRefreshToken());
		config.setIdUrl(oauthStatus.getIdUrl());
		ConnectionService.instance.saveConnections();
	}

	/**
	 * Refreshes the given group and fires a refresh event for it.
	 */
	public void refreshGroup(ComponentGroup group, boolean clearCache)
	{
		// getMetadataService connects on demand and throws if it cannot, so a failed connect
		// leaves this method before any refresh.
		if (getMetadataService() == null)
			return;

		switch (group.getType())
		{
		case OBJECTS:
			getSobjectsList(clearCache);
			break;
		default:
			// Do nothing
		}

		for (Component component : group.getComponents())
		{
			component.setGroup(group);
		}

		if (group.isObjectsGroup())
			objectComponentsByName = null;

		EventService.instance.fire(EventType.Entity_Refreshed, group);
		SalesforceConnection.currentConnection = this;
	}

	/**
	 * The order is: clear the flag, reset cached state, evict this connection's favorites and
	 * expiring cache entries, close its project, and only then announce the disconnect.
	 */
	public void disconnect()
	{
		connected = false;
		resetState();

		FavoritesManager.INSTANCE.evictCacheForConnection(getConfigId());
		// putInCache stores keys as the configuration id followed by "-", so removing by the
		// configuration id prefix drops all of this connection's entries.
		ExpiringCache.INSTANCE.removeByPrefix(getConfigId());
		ProjectService.instance.closeProject(getName());

		EventService.instance.fire(EventType.Connection_Disconnected, this);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes only the configuration, matching equals.
		result = prime * result + ((config == null) ? 0 : config.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SalesforceConnection other = (SalesforceConnection) obj;
		if (config == null)
		{
			if (other.config != null)
				return false;
		}
		else if (!config.equals(other.config))
			return false;
		return true;
	}

	/**
	 * The list always holds exactly one group after this, even when the sobjects list is null. So
	 * the getComponentGroups call inside wireUpHierarchies finds it non-empty and does not load
	 * again.
	 */
	private void loadObjectGroup()
	{
		this.componentGroups = new ArrayList<>();
		ComponentGroup group = new ComponentGroup(ComponentType.OBJECTS);

		loadObjectComponents(group, false);
		this.componentGroups.add(group);

		wireUpHierarchies();
	}

	/**
	 * Builds one ObjectComponent per summary and sorts them by label ignoring case. The new list
	 * replaces the group's components. A null sobjects list leaves the group as it was. The
	 * refresh event is fired only when notify is set.
	 */
	private void loadObjectComponents(ComponentGroup group, boolean notify)
	{
		SobjectsList sobjectsList = getSobjectsList(false);
		if (sobjectsList != null)
		{
			List<Component> components = new ArrayList<>();
			sobjectsList.getSobjects().forEach(so -> {
				ObjectComponent component = new ObjectComponent(group, so.getName());
				component.setSobjectSummary(so);
				components.add(component);
			});
			components.sort((component, component1) -> {
				return Dtils.compareStringsIgnoreCase(component.getLabel(), component1.getLabel());
			});
			group.setComponents(components);
			if (notify)
				EventService.instance.fire(EventType.SobjectList_Refreshed, sobjectsList);
		}
	}

	/**
	 * Lets each group link its components to one another. getComponentGroups may load the groups
	 * first.
	 */
	public void wireUpHierarchies()
	{
		if (getComponentGroups() != null)
		{
			for (ComponentGroup group : getComponentGroups())
			{
				group.wireUpHierarchy(this);
			}
		}
	}

	/**
	 * If the connection is connected, then returns true, else displays a wait
	 * dialog and runs connectJob.
	 */
	public boolean runWhenConnected(final Runnable connectJob, Runnable afterReconnectJob)
	{
		if (isConnected())
			return true;

		UiUtils.runJob(new ConnectJob(this, connectJob, afterReconnectJob));
		return false;
	}

	@Override
	public boolean isDetailsAvailable()
	{
		if (componentGroups != null)
			return true;

		return false;
	}

	public void openNewRecordPage(String sobjectName)
	{
		// The link is the object's key prefix followed by "/e". For prefix "abc" that is "abc/e".
		// Unlike openNewPage, no leading slash is added.
		openUrl(getSobjectSummary(sobjectName).getKeyPrefix() + "/e");
	}

	public void openObjectPages(List<String> objects)
	{
		objects.forEach(this::openPath);
	}

	public void openNewPages(List<String> objects)
	{
		objects.forEach(this::openNewPage);
	}

	public void openPath(String path)
	{
		openUrl("/" + path);
	}

	public void openNewPage(String path)
	{
		openUrl("/" + path + "/e");
	}

	/**
	 * The target path is url-encoded and passed as the retURL query parameter of the URL built by
	 * the REST connection. buildQueryUrl connects first if needed.
	 */
	public void openUrl(String url)
	{
		currentConnection = this;
		UiUtils.openUrl(buildQueryUrl(mapOf("retURL", Dtils.urlEncode(url))));
	}

	public String buildUrl(String url)
	{
		currentConnection = this;
		return buildQueryUrl(mapOf("retURL", Dtils.urlEncode(url)));
	}

	public ComponentGroup getObjectsGroup()
	{
		return getGroup(ComponentType.OBJECTS);
	}

	/**
	 * Loads the groups if needed. Returns null when no group has the given type, which is the case
	 * for every type except OBJECTS.
	 */
	public ComponentGroup getGroup(ComponentType type)
	{
		for (ComponentGroup group : getComponentGroups())
		{
			if (group.getType() == type)
			{
				return group;
			}
		}
		return null;
	}

	/**
	 * Object components get their details from getObjectDetailsNoCache with the given clearCache
	 * flag. Any other component is read through the metadata service. After a session expiry the
	 * connection is reconnected and the metadata service reads the component.
	 */
	public void refreshComponent(Component component, boolean clearCache)
	{
		currentConnection = this;
		try
		{
			if (component instanceof ObjectComponent)
				((ObjectComponent) component)
					.setSobjectDetails(getObjectDetailsNoCache(component.getFullName(), clearCache));
			else
				getMetadataService().readComponentDetails(component);
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			getMetadataService().readComponentDetails(component);
		}
	}

	@Override
	public String toString()
	{
		return this.config.toString();
	}

	public SfdcRecordSet querySobjectRecords(String sobjectName, String recordId)
	{
		currentConnection = this;
		// With no object name, the name is found from the record id by running anonymous Apex. The
		// id must therefore be valid for the org.
		if (sobjectName == null)
			sobjectName = getObjectNameForId(recordId);

		try
		{
			return getSoqlService().fetchRecord(sobjectName, recordId);
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return querySobjectRecords(sobjectName, recordId);
		}
	}

	/**
	 * @return list of all sobjects per connection
	 */
	public SobjectsList getSobjectsList(boolean clearCache)
	{
		return runWithRetry(() -> {
			SobjectsList sobjectsList = getSoqlService().getSobjectsList(clearCache);
			if (clearCache)
				keyPrefixToObjectName = null;
			return sobjectsList;
		});
	}

	/**
	 * Returns detailed meta data of an object
	 * 
	 * @param sobjectName
	 * @return
	 */
	public SobjectDetails getObjectDetails(String sobjectName)
	{
		return getObjectDetailsRefreshing(sobjectName, false);
	}

	public SobjectDetails getObjectDetailsRefreshing(String sobjectName, boolean refreshed)
	{
		return runWithRetry(() -> {
			// If details for the name are already cached by the REST service and no refresh is
			// asked for, they are returned without a progress dialog. Otherwise they are fetched
			// under a progress dialog.
			if (!refreshed && isQueryableObject(sobjectName))
			{
				return getCachedObjectDetails(sobjectName);
			}

			// A lambda cannot assign a local variable, so the fetched details come back through
			// this one-element list.
			List<SobjectDetails> list = new ArrayList<>();
			UiUtils.runWithProgress("Reading " + sobjectName + " Details...", -1, m -> {
				list.add(getObjectDetailsNoCache(sobjectName, refreshed));
			});
			return list.get(0);
		});
	}

	/**
	 * Returns details of the given objects.
	 * 
	 * @param objectNames
	 * @return
	 */
	public List<SobjectDetails> getObjectDetailsList(List<String> objectNames)
	{
		return getObjectDetailsListRefreshing(objectNames, false);
	}

	/**
	 * Works in two passes. First it fetches every name not yet cached, or every name when
	 * refreshed is set, one progress unit each. Then it reads every requested name from the cache.
	 * Names the server reports as "not found" are left out of the result. Input order is kept.
	 * Example: Account is cached and Foo__c is unknown; only Foo__c is fetched, it fails as not
	 * found, and the result holds Account alone.
	 */
	public List<SobjectDetails> getObjectDetailsListRefreshing(List<String> objectNames,
		boolean refreshed)
	{
		List<String> missingObjectNames = objectNames.stream()
			.map(o -> (!refreshed && isQueryableObject(o)) ? null : o)
			.filter(Objects::nonNull)
			.collect(Collectors.toList());

		if (!missingObjectNames.isEmpty())
		{
			UiUtils.runWithProgress("Retrieving Object Details...", missingObjectNames.size(),
				monitor -> {
					missingObjectNames.forEach(objectName -> {
						// Cancelling stops the loop by throwing, so the remaining objects are not
						// fetched and the method does not return a partial list.
						if (monitor.isCanceled())
							throw new UserCanceledException();
						monitor.subTask("Getting details of " + objectName);
						try
						{
							getObjectDetailsNoCache(objectName, refreshed);
						}
						catch (Exception e1)
						{
							// Only errors whose message contains "not found" are skipped. Any
							// other error aborts the whole batch.
							if (!e1.getMessage().contains("not found"))
							{
								throw e1;
							}
						}
						monitor.worked(1);
					});
				});
		}

		return objectNames.stream().map(o -> {
			try
			{
				return getCachedObjectDetails(o);
			}
			catch (Exception e1)
			{
				if (e1.getMessage().contains("not found"))
					return null;
				else
					throw e1;
			}
		}).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Returns object details, using the cache where possible.
	 * 
	 * @param objectName
	 * @return
	 */
	public SobjectDetails getCachedObjectDetails(String objectName)
	{
		SobjectDetails fetchedDetails = fetchObjectDetails(objectName, false, false);
		// To check whether fetched details is null or not
		if (fetchedDetails == null)
		{
			System.out.println("Details are null for " + objectName);
		}
		return fetchedDetails;
	}

	/**
	 * Returns non-cached object details from the server. Use this method only if
	 * you want to ensure that latest fields of object should be fetched. Better
	 * practice is to use getObjectDetails method which uses cache and efficiency.
	 * 
	 * @param objectName
	 * @param refreshed
	 * @return
	 */
	public SobjectDetails getObjectDetailsNoCache(String objectName, boolean refreshed)
	{
		return fetchObjectDetails(objectName, refreshed, false);
	}

	/**
	 * Fetch object details from server or from cache.
	 *
	 * @param objectName
	 * @param refresh
	 * @param ignoreDefETPackageVersions
	 * @return
	 */
	public SobjectDetails fetchObjectDetails(String objectName, boolean refresh,
		boolean ignoreDefETPackageVersions)
	{
		currentConnection = this;
		try
		{
			/**
			 * The details should be removed from the cache if refresh is requested in
			 * order to fetch the latest details from server otherwise the details will
			 * retrieved from cache.
			 */
			if (refresh)
			{
				removeFromCache(objectName.toLowerCase());
			}
			return getSoqlService().getSobjectDetails(objectName, refresh, ignoreDefETPackageVersions);
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return fetchObjectDetails(objectName, refresh, ignoreDefETPackageVersions);
		}

	}

	public SobjectSummary getSobjectSummary(String sobjectName)
	{
		currentConnection = this;
		try
		{
			return getSoqlService().getSobjectSummary(sobjectName);
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return getSobjectSummary(sobjectName);
		}
	}

	/**
	 * Looks up sobject summary from known or custom objects
	 * 
	 * @param name
	 * @return
	 */
	public SobjectSummary findSobjectSummary(String name)
	{
		if (isConnected())
			return getSobjectSummary(name);
		return connectionSobjects.findSobject(name);
	}

	/**
	 * Runs anonymous Apex that assigns the id to an Id variable and debug-prints its sObject type
	 * between fixed markers, then reads the text back out of the debug log. A log line ending
	 * "DEBUG|Object Name for given id is{Account}" yields "Account". If the markers are missing,
	 * substringBetween returns null. This relies on defaultDebugLogLevels keeping Apex code at
	 * DEBUG.
	 */
	public String getObjectNameForId(String recordId)
	{
		currentConnection = this;
		String startStr = "Object Name for given id is{";
		String startIndicator = "DEBUG|" + startStr;
		String endIndicator = "}";
		String logText = executeApexDefault("Id idValue = '" + recordId + "'; System.debug('" + startStr
			+ "' + idValue.getSObjectType() + '" + endIndicator + "'); ").getLogText();
		return substringBetween(logText, startIndicator, endIndicator);
	}

	/**
	 * Returns the connection that was used most recently.
	 * 
	 * @return
	 */
	public static SalesforceConnection getInstance()
	{
		return currentConnection;
	}

	public SoqlExplain explainSoql(String soql)
	{
		try
		{
			SoqlExplain explain = getSoqlService().explainSoql(soql, new NullProgressMonitor());
			// Plans are numbered from 1 in the order the server returned them.
			for (int i = 0; i < explain.getPlans().size(); i++)
			{
				Plan plan = explain.getPlans().get(i);
				plan.setPlanNumber(i + 1);
			}
			return explain;
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return explainSoql(soql);
		}
	}

	public OrgInfo getOrgInfo()
	{
		if (orgInfo != null)
			return orgInfo;
		return loadOrgInfo();
	}

	/**
	 * Loads org info if it is not loaded yet
	 */
	public OrgInfo loadOrgInfo()
	{
		if (orgInfo == null)
		{
			try
			{
				String soql = "select id, name, DefaultLocaleSidKey, InstanceName,"
					+ " LanguageLocaleKey, NamespacePrefix, IsReadOnly, IsSandbox, OrganizationType"
					+ " from Organization limit 1";
				SfdcRecord rec = querySoql(soql, new NullProgressMonitor()).getRecord(0);
				orgInfo = new OrgInfo();
				orgInfo.setDefaultLocaleId(rec.getString("DefaultLocaleSidKey"));
				orgInfo.setId(rec.getString("Id"));
				orgInfo.setInstance(rec.getString("InstanceName"));
				orgInfo.setLanguageLocaleId(rec.getString("LanguageLocaleKey"));
				orgInfo.setName(rec.getString("Name"));
				orgInfo.setNamespace(rec.getString("NamespacePrefix"));
				orgInfo.setReadonly(rec.getBoolean("IsReadOnly"));
				orgInfo.setSandbox(rec.getBoolean("IsSandbox"));
				orgInfo.setOrgType(rec.getString("OrganizationType"));

				if (!orgInfo.getOrgType().equals(config.getOrgTypeString()))
				{
					// Org type has changed, so store the new one
					config.setOrgTypeString(orgInfo.getOrgType());
					ConnectionService.instance.saveConnections();
				}
			}
			catch (Exception e1)
			{
				orgInfo = new OrgInfo();
			}
		}
		return orgInfo;
	}

	/**
	 * Returns only the first batch. queryAllSoql pages through every batch.
	 */
	public SoqlQueryState querySoql(String soql, IProgressMonitor monitor)
	{
		SoqlQueryState queryState = new SoqlQueryState(this, soql);
		return querySoqlState(queryState, monitor);
	}

	public SoqlQueryState querySoqlState(SoqlQueryState queryState, IProgressMonitor monitor)
	{
		try
		{
			return getSoqlService().executeSoql(queryState, monitor);
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return querySoqlState(queryState, monitor);
		}
	}

	/**
	 * Retrieves complete resultset (all pages).
	 * 
	 * @param soql
	 * @param monitor
	 * @return results all rows
	 */
	public SoqlQueryState queryAllSoql(String soql, IProgressMonitor monitor)
	{
		SoqlQueryState queryState = new SoqlQueryState(this, soql);
		return queryAllSoqlState(queryState, monitor);
	}

	/**
	 * Runs query and retrieves all rows
	 * 
	 * @param queryState
	 * @param monitor
	 * @return
	 */
	public SoqlQueryState queryAllSoqlState(SoqlQueryState queryState, IProgressMonitor monitor)
	{
		// Keeps requesting further batches with the largest possible batch size until the state
		// reports done. On cancel it logs the count and returns the rows fetched so far, so a
		// partial result looks the same as a complete one unless the caller checks the monitor.
		SoqlQueryState vparts = querySoqlState(queryState, monitor);
		while (!vparts.isDone())
		{
			if (monitor.isCanceled())
			{
				log.warn("Executing and fetching all rows is cancelled for soql [{}] "
					+ "so returning {} records that have been fetched so far", queryState.getSoql(),
					vparts.getRecords().size());
				break;
			}
			vparts = fetchNextBatch(vparts, Integer.MAX_VALUE, monitor);
		}
		return vparts;
	}

	public SoqlQueryState fetchNextBatch(SoqlQueryState queryState, int batchSize,
		IProgressMonitor monitor)
	{
		try
		{
			log.debug("Fetching next batch of records. So far retrieved "
				+ queryState.getRecords().size() + " of " + queryState.getTotalSize());

			return getSoqlService().fetchNextBatch(queryState, batchSize, monitor);
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return fetchNextBatch(queryState, batchSize, monitor);
		}
	}

	public SoslQueryState querySosl(String sosl, IProgressMonitor monitor)
	{
		SoslQueryState state = new SoslQueryState(this, sosl);
		return querySoslState(state, monitor);
	}

	public SoslQueryState querySoslState(SoslQueryState queryState, IProgressMonitor monitor)
	{
		try
		{
			return getSoqlService().executeSosl(queryState, monitor);
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return querySoslState(queryState, monitor);
		}
	}

	public ConnectionConfig getConfig()
	{
		return config;
	}

	/**
	 * Frees the SWT color. The next getColor builds a new one from the configuration's stored hex
	 * value.
	 */
	public SalesforceConnection disposeColor(String name)
	{
		if (connectionColor != null)
		{
			connectionColor.dispose();
			connectionColor = null;
		}
		return this;
	}

	/**
	 * On first use a configuration without a color gets a random palette color, stored in the
	 * configuration. The SWT Color is then created on the current display and cached until
	 * disposeColor. Any exception is logged and null is returned.
	 */
	public Color getColor()
	{
		try
		{
			if (connectionColor == null)
			{
				// If the connection's color is not found in the config, create and set a random color
				if (config.getColor() == null)
				{
					config.setColor(UiUtils.rgbToHex(randomRgb()));
				}
				connectionColor = new Color(Display.getCurrent(), UiUtils.hexToRgb(config.getColor()));
			}
			return connectionColor;
		}
		catch (Exception e1)
		{
			log.error("Error while getting the connection color for " + this, e1);
			return null;
		}
	}

	/**
	 * Picks-up any random color from the palette for the connection
	 * 
	 * @return
	 */
	public static RGB randomRgb()
	{
		// Every palette entry is equally likely.
		return UiUtils.hexToRgb(colorPalette.get(colorRandom.nextInt(colorPalette.size())));
	}

	public boolean isOAuth()
	{
		return config.isOAuth();
	}

	public String getConfigId()
	{
		return this.config.getId();
	}

	@Override
	public String getName()
	{
		return this.config.getName();
	}

	public void setLastConnectTime(Date time)
	{
		config.setLastConnectTime(time);
	}

	public String getConfigUsername()
	{
		return config.getUsername();
	}

	/**
	 * A count() query sends back no rows. The number is read from the total size of the result.
	 */
	public long countRecords(String sobjectName, IProgressMonitor monitor)
	{
		String soql = "select count() from " + sobjectName;
		SoqlQueryState queryState = new SoqlQueryState(this, soql);
		querySoqlState(queryState, monitor);
		return queryState.getTotalSize();
	}

	/**
	 * Returns the cached count from the object summary without querying. It returns -1 when there
	 * is no summary, which showRecordCounts reports as not retrieved yet.
	 */
	public long getRecordCount(String sobjectName)
	{
		SobjectSummary sobjectSummary = getSobjectSummary(sobjectName);
		if (sobjectSummary == null)
			return -1;

		return sobjectSummary.getRecordCount();
	}

	/**
	 * Returns total size of the given query, including deleted records if
	 * includeIactive is true
	 * 
	 * @param soql
	 * @param includeIactive
	 * @param monitor
	 * @return total size of the query
	 */
	public long countRecordsWithDeleted(String soql, boolean includeIactive,
		IProgressMonitor monitor)
	{
		// A batch size of 1 keeps the rows sent back to a minimum, since only the total size is
		// used. includeIactive makes deleted records count as well.
		SoqlQueryState queryState = new SoqlQueryState(this, soql);
		queryState.setIncludeDeleted(includeIactive);
		queryState.setBatchSize(1);
		querySoqlState(queryState, monitor);
		return queryState.getTotalSize();
	}

	/**
	 * True when the REST service already has this object's details cached. It says nothing about
	 * whether the object can actually be queried.
	 */
	public boolean isQueryableObject(String sobjectName)
	{
		return getSoqlService().isCached(sobjectName);
	}

	/**
	 * Least expensive method and uses cached sobjects list to search for given
	 * sobject.
	 * 
	 * @param sobjectName
	 * @return
	 */
	public boolean isObjectKnown(String sobjectName)
	{
		return connectionSobjects.hasSobject(sobjectName);
	}

	/**
	 * Keys are scoped to this connection as the configuration id, "-" and the key. Id "c1" with
	 * key "account" becomes "c1-account". This is the same scheme that removeFromCache and
	 * disconnect rely on.
	 */
	public <T> T getFromCache(String key, Class<T> type)
	{
		return ExpiringCache.INSTANCE.get(getConfigId() + "-" + key, type);
	}

	public SalesforceConnection putInCache(String key, Object value, int seconds)
	{
		ExpiringCache.INSTANCE.put(getConfigId() + "-" + key, value, seconds);
		return this;
	}

	/**
	 * Removal is by prefix, so every entry whose key starts with the given key is dropped along
	 * with it.
	 */
	public SalesforceConnection removeFromCache(String key)
	{
		ExpiringCache.INSTANCE.removeByPrefix(getConfigId() + "-" + key);
		return this;
	}

	public void setApiOnlyMode(boolean apiOnlyMode)
	{
		this.apiOnlyMode = apiOnlyMode;
	}

	/**
	 * Returns false only when the apiOnlyMode flag is off and a REST connection exists. Before
	 * connecting, and after a disconnect, restConnection is null and the result is true regardless
	 * of the flag.
	 */
	public boolean isApiOnlyMode()
	{
		return !apiOnlyMode && restConnection != null ? false : true;
	}

	/**
	 * Custom metadata records go through the metadata service's custom metadata path. All other
	 * records use the standard record path. insertRecords and deleteRecords below split the same
	 * way.
	 */
	public void updateRecords(SfdcRecordSet records, IProgressMonitor monitor)
	{
		if (records.getSobject().isCustomMetadataObject())
		{
			getMetadataService().updateCustomMetadata(records, true, monitor);
		}
		else
		{
			getMetadataService().updateRecords(records, monitor);
		}
	}

	public void deleteRecords(SfdcRecordSet records, IProgressMonitor monitor)
	{
		if (records.getSobject().isCustomMetadataObject())
		{
			getMetadataService().deleteCustomMetadata(records, monitor);
		}
		else
		{
			getMetadataService().deleteRecords(records, monitor);
		}
	}

	public void insertRecords(SfdcRecordSet records, IProgressMonitor monitor)
	{
		if (records.getSobject().isCustomMetadataObject())
		{
			getMetadataService().insertCustomMetadata(records, monitor);
		}
		else
		{
			getMetadataService().insertRecords(records, monitor);
		}
	}

	private String buildQueryUrl(Map<String, String> queryParams)
	{
		// The REST connection exists only while connected, so it connects first.
		ensureConnected();
		return restConnection.buildFrontdoorUrl(queryParams);
	}

	/**
	 * Runs a count query for each object in the cached sobjects list. It keeps only the requested
	 * names, matched ignoring case, with a null or empty list meaning all objects, and skips
	 * non-queryable and excluded objects. A failure on one object becomes an error entry instead
	 * of stopping the run. Cancelling makes each remaining iteration return early, because forEach
	 * cannot break.
	 */
	private SobjectRecordCounts countRecordsForObjects(List<String> objectNames,
		IProgressMonitor monitor)
	{
		SobjectRecordCounts counts = new SobjectRecordCounts();
		List<SobjectSummary> sobjectsList = getSobjectsList(false).getSobjects();
		List<String> lcObjectNames = UiUtils.nullToEmptyList(objectNames).stream().map(o -> o.toLowerCase())
			.collect(Collectors.toList());
		sobjectsList.forEach(sobject -> {
			if (monitor.isCanceled())
				return;

			if (!lcObjectNames.isEmpty() && !lcObjectNames.contains(sobject.getName().toLowerCase()))
				return;

			if (monitor.isCanceled())
				return;

			if (!sobject.isQueryable() || excludedObjectNames.contains(sobject.getName().toLowerCase()))
				return;

			monitor.subTask("Processing " + sobject.getName());

			try
			{
				counts.addCount(new SobjectRecordCount().setName(sobject.getName())
					.setCount(
						countRecords(sobject.getName(), monitor)));
			}
			catch (Exception e1)
			{
				// Business errors show just their message. Other exceptions show their class as
				// well through toString.
				String errorMessage = e1 instanceof BusinessException ? e1.getMessage() : e1.toString();
				counts.addError("Error fetching record count for " + sobject.getName() + " [" + errorMessage
					+ "]");
			}
			monitor.worked(1);
		});
		return counts;
	}

	public SobjectRecordCounts getAllRecordCounts(IProgressMonitor monitor)
	{
		return getRecordCounts((List<String>) null, false, monitor);
	}

	/**
	 * accurate runs one count query per object. Otherwise the service's cached counts are
	 * returned, and objectNames is not used in that path.
	 */
	public SobjectRecordCounts getRecordCounts(List<String> objectNames, boolean accurate,
		IProgressMonitor monitor)
	{
		if (accurate)
			return countRecordsForObjects(objectNames, monitor);
		else
			return getSoqlService().getRecordCounts();
	}

	/**
	 * Refresh the given list of tables
	 * 
	 * @param tables
	 */
	public void refreshRecordCountsAsync(List<String> tables, boolean accurate)
	{
		// The progress total is the number of tables, matching the one unit countRecordsForObjects
		// reports per counted object.
		UiUtils.runWithProgress("Refreshing Record Counts (" + (accurate ? "accurate" : "approximate") + ")",
			tables.size(), m -> {
				refreshRecordCounts(tables, accurate, m);
			});
	}

	public void refreshAllRecordCounts(boolean accurate, IProgressMonitor monitor)
	{
		refreshRecordCounts((List<String>) null, accurate, monitor);
	}

	/**
	 * Merges the counts into the cached sobjects list by lower-cased name and timestamps each
	 * updated summary. It writes the list back to the service, rebuilds the objects group's
	 * components, and shows any errors collected along the way. Objects with no count keep their
	 * old values.
	 */
	public void refreshRecordCounts(List<String> objectNames, boolean accurate, IProgressMonitor monitor)
	{
		SobjectRecordCounts counts = getRecordCounts(objectNames, accurate, monitor);
		Map<String, Long> recordCountMap = counts.getsObjects().stream().collect(Collectors.toMap(o -> {
			return o.getName().toLowerCase();
		}, o -> {
			return o.getCount();
		}));
		SobjectsList sobjectsList = getSobjectsList(false);
		sobjectsList.getSobjects().forEach(s -> {
			Long count = recordCountMap.get(s.getName().toLowerCase());
			if (count != null)
			{
				s.setRecordCount(count);
				s.setRecordCountRefreshedTime(ZonedDateTime.now());
			}
		});

		getSoqlService().setSobjectsList(sobjectsList);
		loadObjectComponents(getObjectsGroup(), true);
		EventService.instance.fire(EventType.SobjectList_Refreshed, sobjectsList);

		if (!counts.getErrors().isEmpty())
		{
			UiUtils.showError("Refresh Record Count Errors",
				counts.getErrors().stream().collect(Collectors.joining("\n\n")));
		}
	}

	public void showRecordCounts(List<String> objectNames)
	{
		List<String> detailsList = new ArrayList<>();

		// Entries are shown in name order. Each line gives the object's label and either its
		// formatted count or a not-retrieved note.
		List<String> sortedNames = listOf(objectNames);
		Collections.sort(sortedNames);

		for (String objectName : sortedNames)
		{
			String details = null;
			long recordCount = getRecordCount(objectName);
			if (recordCount < 0)
				details = "Record count is not retrieved yet!";
			else
				details = UiUtils.formatLong(recordCount) + " records";

			detailsList.add(getSobjectSummary(objectName).getUILabel() + ": " + details);
		}

		UiUtils.showInfoDialog("Record Count of Objects", Dtils.join(detailsList, "\n\n"));
	}

	public ListViews getListViewsForObject(final String objectName,
		final boolean lightning,
		final IProgressMonitor monitor)
	{
		return runWithRetry(() -> getSoqlService().getListViews(objectName, lightning, monitor));
	}

	public String queryRecordsByLabel(String objectName, String condition)
	{
		try
		{
			return getSoqlService().getRecordQuery(objectName, condition);
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return queryRecordsByLabel(objectName, condition);
		}
	}

	public OrgLimits getOrgLimits(IProgressMonitor monitor)
	{
		return runWithRetry(() -> getSoqlService().getOrgLimits(monitor));
	}

	public SessionRestClient getSfdcClient()
	{
		// Reads the REST connection directly without connecting first, so it needs an established
		// connection.
		return restConnection.getRestClient();
	}

	@Override
	public SalesforceConnection getConnection()
	{
		return this;
	}

	/**
	 * ensureConnected connects on demand or throws UserCanceledException. The
	 * SessionExpiredException that follows is what the callers' retry blocks catch to reconnect.
	 */
	SfdcRestConnection getSoqlService()
	{
		ensureConnected();

		if (!isConnected() || restConnection == null)
			throw new SessionExpiredException("Connection not established");

		return restConnection;
	}

	public SfdcSoapConnection getMetadataService()
	{
		ensureConnected();

		if (!isConnected() || soapConnection == null)
			throw new SessionExpiredException("Connection not established");

		return soapConnection;
	}

	public int compareByName(SalesforceConnection conn)
	{
		return Dtils.compareStringsIgnoreCase(this.getName(), conn.getName());
	}

	public void runMetadataAction(String action, String usernameVar, String objectName,
		String listViewLabel)
	{
		// Goes straight to the SOAP connection without ensureConnected, so it needs an established
		// connection.
		soapConnection.saveListView(action, usernameVar, objectName, listViewLabel);
	}

	public void checkNotReadonly()
	{
		if (getConfig().isReadonly())
		{
			throw new BusinessException(
				"Salesforce connection [" + getName() + "] is marked as Readonly hence data/metadata"
					+ " cannot be changed.\n\n"
					+ "To disable Readonly flag, right click on the connection and select 'Disable Readonly' ");
		}
	}

	/**
	 * Runs as a counted background job. It queries every attachment of the given parents through
	 * the partner API and follows queryMore pages until done. It decodes each base64 body and
	 * writes it to a path built from the pattern with file_name, parent_id and attachment_id.
	 * Paths that resolve outside the export folder are skipped with a warning. Cancelling ends the
	 * job after the current file.
	 */
	public void exportAttachments(List<String> selectedIds, final String exportPath,
		final String fileNamePattern, final boolean overwrite)
	{
		runWithProgress("Exporting Attachments", monitor -> {
			String query = "select Id, ParentId, Name, Body from attachment where parentid in ('"
				+ selectedIds.stream().collect(Collectors.joining("', '")) + "')";
			QueryResult results = partnerApi.query(query);
			// The export folder is made absolute and normalized once, so that every target path
			// can be checked against it.
			Path exportDir = new File(normalizeFilePath(exportPath + "/")).toPath().toAbsolutePath().normalize();
			monitor.beginTask("Exporting Attachments", results.getSize());
			while (true)
			{
				for (SObject sobject : results.getRecords())
				{
					if (monitor.isCanceled())
						return;

					Iterator<XmlObject> iterator = sobject.getChildren();
					String name = null, parentId = null, id = null;
					byte bodyContext[] = null;
					// Fields arrive as XML children, so they are matched by local name ignoring
					// case. Body is the only field decoded from base64.
					while (iterator.hasNext())
					{
						XmlObject field = iterator.next();
						String fieldName = field.getName().getLocalPart();
						if (fieldName.equalsIgnoreCase("name"))
							name = String.valueOf(field.getValue());
						if (fieldName.equalsIgnoreCase("parentid"))
							parentId = String.valueOf(field.getValue());
						if (fieldName.equalsIgnoreCase("id"))
							id = String.valueOf(field.getValue());
						if (fieldName.equalsIgnoreCase("body"))
							bodyContext = Base64.decodeBase64((String) field.getValue());
					}

					// Create new file path
					File newFile = new File(normalizeFilePath(exportPath + "/"
						+ replaceVars(fileNamePattern, mapOf("file_name", name, "parent_id", parentId,
							"attachment_id", id))));
					Path newPath = newFile.toPath().toAbsolutePath().normalize();
					// Path.startsWith compares whole name elements, so "/exp2/a" is not inside
					// "/exp". A pattern that resolves to "../a" after normalization, or to the
					// folder itself, is skipped but still counted as worked.
					if (!newPath.startsWith(exportDir) || newPath.equals(exportDir))
					{
						log.warn("Skipping attachment [{}] as its file path [{}] is outside the export folder [{}]",
							id, newPath, exportDir);
						monitor.worked(1);
						continue;
					}
					String dirPath = newFile.getParent();
					// Without overwrite, an existing file name gets a numeric suffix instead of
					// being replaced.
					String fileName = overwrite ? newFile.getName() : uniqueFileName(dirPath, newFile.getName());
					monitor.subTask("Exporting " + fileName);
					Dtils.writeFile(dirPath + "/" + fileName, bodyContext);

					monitor.worked(1);
				}
				if (results.isDone())
					break;

				// Further pages are requested with the locator from the previous result.
				results = partnerApi.queryMore(results.getQueryLocator());
			}
		});
	}

	/**
	 * Tries the name as given, then adds 1, 2 and so on after the base name. If "a.txt" and
	 * "a1.txt" exist, the result is "a2.txt".
	 */
	private String uniqueFileName(String dirName, String fileName)
	{
		int index = 0;
		String actualName = fileName;
		while (true)
		{
			if (!new File(dirName, actualName).exists())
				return actualName;
			index++;
			actualName = FilenameUtils.getBaseName(fileName) + index + "."
				+ FilenameUtils.getExtension(fileName);
		}
	}

	/**
	 * Runs as a counted background job. Only regular files directly in the folder are imported: no
	 * subfolders, and no names starting with ".". When skipFolders is true, files whose names
	 * match an existing attachment of the parent, ignoring case, are sent as updates of that
	 * attachment. All other files are inserted under the parent. Oversize files and per-record
	 * failures are collected and shown together at the end.
	 */
	public void importAttachments(final String parentId, final File folder, final boolean skipFolders)
	{
		runWithProgress("Import Attachments", monitor -> {
			final SobjectDetails sobjectDetails = getCachedObjectDetails("Attachment");
			Collection<File> files = FileUtils.listFiles(folder, TrueFileFilter.INSTANCE, FalseFileFilter.INSTANCE);
			files = files.stream().filter(f -> !f.getName().startsWith(".")).collect(Collectors.toList());
			monitor.beginTask("Importing " + files.size() + " attachments", files.size());

			Map<String, SfdcRecord> existingNamesMap = newMapIgnoreCase();
			if (skipFolders)
			{
				// Existing attachments with the same name get updated instead of inserted
				String soql = "select id, name from attachment where parentId = '" + parentId + "'";
				SoqlQueryState queryState = new SoqlQueryState(this, soql);
				SoqlQueryState existingResult = queryAllSoqlState(queryState, monitor);
				existingResult.getRecords().forEach(r -> {
					// If the parent has two attachments whose names differ only by case, the last
					// one read wins.
					existingNamesMap.put(r.getName(), r);
				});
			}

			List<SfdcRecord> actualRecords = new ArrayList<>();
			List<SfdcRecord> skippedRecords = new ArrayList<>();
			files.forEach(f -> {
				SfdcRecord record = new SfdcRecord();
				record.updateField("Name", f.getName());
				// The body is a reference to the file on disk, not its bytes.
				// sendAttachmentBatches reads the file size from this reference.
				record.updateField("Body",
					new FileContent().setFolder(f.getParent()).setName(f.getName()));
				record.updateField("ContentType", MimeUtils.getMimeType(f));
				if (skipFolders && existingNamesMap.containsKey(f.getName()))
				{
					record.setId(existingNamesMap.get(f.getName()).getId());
					skippedRecords.add(record);
				}
				else
				{
					record.updateField("ParentId", parentId);
					record.setNew(true);
					actualRecords.add(record);
				}
			});

			// Insert new attachments in batches
			List<String> errors = new ArrayList<>();
			// Inserts go first and updates second, each in size-limited batches. Progress advances
			// by batch size.
			sendAttachmentBatches(actualRecords, errors, batch -> {
				insertRecords(new SfdcRecordSet(sobjectDetails, batch), monitor);
				monitor.worked(batch.size());
			});

			// Update existing attachments in batches
			sendAttachmentBatches(skippedRecords, errors, batch -> {
				updateRecords(new SfdcRecordSet(sobjectDetails, batch), monitor);
				monitor.worked(batch.size());
			});

			// Records the save marked as errored are listed by name, after any size errors added
			// during batching.
			errors.addAll(actualRecords.stream().filter(SfdcRecord::isErrored)
				.map(r -> r.getName() + " " + r.getErrors()).collect(Collectors.toList()));
			errors.addAll(skippedRecords.stream().filter(SfdcRecord::isErrored)
				.map(r -> r.getName() + " " + r.getErrors()).collect(Collectors.toList()));
			if (!errors.isEmpty())
			{
				UiUtils.showError("Error Importing Attachments", (String) errors.stream().collect(Collectors.joining("\n\n")));
			}
		});
	}

	/**
	 * Adds records to the current batch in order. Before adding a record, it hands the batch to
	 * the consumer if that record would push the reserved body size to 35 MB or more, or if the
	 * batch already holds 100 records. Example: 10 MB files reserve 17,825,792 bytes each. Two
	 * fit, at 35,651,584, under the 36,700,160-byte limit. The third would reach 53,477,376, so
	 * the first two are sent before it is added.
	 */
	private void sendAttachmentBatches(List<SfdcRecord> records, List<String> errors,
		Consumer<List<SfdcRecord>> recordsConsumer)
	{
		long bodySizeSent = 0;
		List<SfdcRecord> batch = new ArrayList<>();
		for (SfdcRecord record : records)
		{
			FileContent content = (FileContent) record.getFieldValue("Body").getValue();
			long fileSize = new File(content.getFolder(), content.getName()).length();

			/**
			 * Base64 encoding enlarges the body, so reserve 70% additional space for
			 * each attachment body.
			 */
			long bodySize = (long) Math.ceil(fileSize * 1.7);

			// 25 MB is the max file size so dont send larger files
			if (fileSize > (1024 * 1024 * 25))
			{
				errors.add(content.getName() + ": Maximum attachment file size is 25mb");
				continue;
			}
			if (bodySizeSent + bodySize >= (1024 * 1024 * 35) || batch.size() >= 100)
			{
				recordsConsumer.accept(batch);
				bodySizeSent = 0;
				batch.clear();
			}

			batch.add(record);
			bodySizeSent += bodySize;
		}

		// The last partial batch is sent here, because the loop only sends when a limit is
		// reached.
		if (!batch.isEmpty())
			recordsConsumer.accept(batch);
	}

	/**
	 * Retries exactly once: after a session expiry it reconnects and calls the supplier again. A
	 * second expiry propagates to the caller.
	 */
	private <T> T runWithRetry(Supplier<T> supplier)
	{
		currentConnection = this;
		try
		{
			return supplier.get();
		}
		catch (SessionExpiredException ex)
		{
			reconnect();
			return supplier.get();
		}
	}

	/**
	 * Check if the parent to child lookup fields are available
	 * 
	 * @param sobject
	 * @param fieldPath
	 * @return
	 */
	public boolean hasFieldPath(String sobject, String fieldPath)
	{
		SobjectDetails sobjectDetails = getCachedObjectDetails(sobject);
		if (sobjectDetails == null)
			return false;
		if (sobjectDetails.isValidField(fieldPath))
			return true;
		if (!fieldPath.contains("."))
			return false;

		ParentField pField = sobjectDetails.getParentField(fieldPath.split("\\.")[0]);
		if (pField == null)
			return false;

		return hasFieldPath(pField.getObjectName(), substringAfter(fieldPath, "."));
	}

	/**
	 * Checks the object name against the sobject summaries used for queries.
	 * 
	 * @param objectName
	 * @return
	 */
	public boolean isObjectKnownForQuery(String objectName)
	{
		return getSoqlService().hasSobjectSummary(objectName);
	}

	public FieldDataAnalysisContent getFieldDataAnalysis(String uuid)
	{
		return fieldDataAnalyses.get(uuid);
	}

	public SalesforceConnection putFieldDataAnalysis(String uuid, FieldDataAnalysisContent fcontent)
	{
		fieldDataAnalyses.put(uuid, fcontent);
		return this;
	}

	/**
	 * Call when disconnecting
	 */
	private void resetState()
	{
		runQuietly(() -> {
			componentGroups = null;
			restConnection = null;
			soapConnection = null;
			triggerNamesByPrefix = null;
			metadataHandler = null;
			emailLogFiles = null;
			dateTimeFormatter = null;
			valueSetRecords = null;
			currentUser = null;
			connectionProperties.clear();

			userManager.clearCache();
			prosetManager.clearCache();
			groupAssignmentService.clearGroupCache();
			connectionHolder.release();
			fieldHistoryQuery.reset();
			explorerMetadataHandler.clearCaches();
			listViewManager.initialize();
			reportCache.clearCache();
			recordPreviewLoader.close();
			connectionSobjects.clearCache();
			prosetSecurityService.clearCaches();
			if (setupEntityCache != null)
				setupEntityCache.clear();

			hasMetadataApi = false;
		});
	}

	/**
	 * Returns list of previews values given sobject and field name
	 * 
	 * @param sobjectName
	 * @param fieldName
	 * @param monitor
	 * @return
	 */
	public List<FieldPreviewValue> getFieldPreview(String sobjectName, String fieldName,
		IProgressMonitor monitor)
	{
		// Reading first matters: getFieldPreviewFile creates the temp file here, and
		// saveFieldPreview later uses the field directly.
		FieldPreviewContent fpcontent = readFieldPreviewCache();
		List<FieldPreviewValue> values = fpcontent.getFieldPreview(sobjectName, fieldName);
		if (values == null)
		{
			values = loadFieldPreview(sobjectName, fieldName, monitor);
			fpcontent.setFieldPreview(sobjectName, fieldName, values);
			saveFieldPreview(fpcontent);
		}
		return values;
	}

	public boolean isFieldPreviewable(String sobjectName, String fieldName)
	{
		SobjectDetails sobjectDetails = getObjectDetails(sobjectName);
		SobjectField field = sobjectDetails.getField(fieldName);
		// A field qualifies only if it exists, its object is queryable, it is filterable so the
		// "!= null" filter works, and it is neither boolean nor base64.
		if (field != null && sobjectDetails.isQueryable() && !field.isTypeBoolean() && !field.isTypeBase64()
			&& field.isFilterable())
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty list for fields that are not previewable. Otherwise it fetches Id and
	 * non-null values up to the preferred preview limit and sorts them by value with
	 * TypeUtils.compare.
	 */
	private List<FieldPreviewValue> loadFieldPreview(String sobjectName, String fieldName,
		IProgressMonitor monitor)
	{
		if (!isFieldPreviewable(sobjectName, fieldName))
		{
			return new ArrayList<>();
		}

		SobjectDetails sobjectDetails = getObjectDetails(sobjectName);
		SobjectField field = sobjectDetails.getField(fieldName);
		String soql = "select Id, " + field.getName() + " from " + sobjectName + " where " + fieldName
			+ " != null limit "
			+ Preferences.getPreviewDataLimit();
		SoqlQueryState queryState = new SoqlQueryState().setSoql(soql);
		SoqlQueryState state = queryAllSoqlState(queryState, monitor);

		List<FieldPreviewValue> values = state.getRecords().stream()
			.map(rec -> new FieldPreviewValue(rec.getId(), rec.getFieldValue(fieldName).getValue()))
			.sorted((f1, f2) -> {
				return compare(f1.getValue(), f2.getValue());
			}).collect(Collectors.toList());

		return values;
	}

	private void saveFieldPreview(FieldPreviewContent fpcontent)
	{
		runQuietly(() -> JsonMapper.INSTANCE.writeFile(fieldPreviewFile.getAbsolutePath(), fpcontent));
	}

	private FieldPreviewContent readFieldPreviewCache()
	{
		Optional<FieldPreviewContent> opt = tryOf(() -> JsonMapper.INSTANCE.readFile(getFieldPreviewFile(),
			FieldPreviewContent.class)).get();
		if (opt.isPresent())
			return opt.get();
		else
			return new FieldPreviewContent();
	}

	/**
	 * One temp file per connection object, created on first use and then reused.
	 */
	private File getFieldPreviewFile()
	{
		if (fieldPreviewFile == null)
		{
			fieldPreviewFile = Dtils.createTempFile("realfire-fieldpreviewdata-", ".json");
		}
		return fieldPreviewFile;
	}

	/**
	 * Maps trigger names to their object, keyed ignoring case. Namespaced triggers get the
	 * namespace plus "__" in front, so namespace "abc" and name "T1" give "abc__T1". The map is
	 * cached until disconnect.
	 */
	public Map<String, String> getTriggerNames()
	{
		if (triggerNamesByPrefix == null)
		{
			UiUtils.runWithProgress("Fetching Trigger details...", -1, monitor -> {
				triggerNamesByPrefix = newMapIgnoreCase();
				queryAllSoqlState(new SoqlQueryState(this,
					"select NamespacePrefix, TableEnumOrId, Name from ApexTrigger"),
					monitor).getRecords().forEach(r -> {
						String ns = r.getString("NamespacePrefix");
						triggerNamesByPrefix.put((isBlank(ns) ? "" : ns + "__") + r.getString("Name"),
							r.getString("TableEnumOrId"));
					});
			});
		}
		return triggerNamesByPrefix;
	}

	public boolean isReadonly2()
	{
		return getConfig().isReadonly();
	}

	public boolean isProductionOrg()
	{
		return getConfig().getOrgType().isProduction();
	}

	/**
	 * Goes through restConnection directly inside the retry wrapper, so it needs an established
	 * connection.
	 */
	public String downloadTrace(String logId)
	{
		return runWithRetry(
			() -> restConnection.getWebContent("/apexdebug/traceDownload.apexp?id=" + logId));
	}

	/**
	 * Upserts the debug level first, then deletes every existing trace flag for the user, then
	 * creates one USER_DEBUG flag that expires the given number of hours from now. A failed create
	 * is shown to the user rather than thrown. The debug level id is returned either way.
	 */
	public String enableTracing(UserRecord user, String traceId, DebugLogLevels logLevels, int hours,
		IProgressMonitor monitor)
	{
		log.info("Enabling tracing for " + user.getUsername() + " for " + hours + " hours");

		String debugLevelId = upsertDebugLevel(user, traceId, logLevels, monitor);

		List<SfdcRecord> flags = findTraceFlags(user, monitor);
		if (!flags.isEmpty())
		{
			deleteRecords(
				new SfdcRecordSet(getCachedObjectDetails("TraceFlag"), flags),
				monitor);
		}

		TraceFlag tf = new TraceFlag();
		Calendar end = Calendar.getInstance();
		end.add(Calendar.HOUR_OF_DAY, hours);
		tf.setExpirationDate(end);
		// StartDate is sent as an explicit null rather than being left unset.
		tf.setFieldsToNull(new String[] {"StartDate"});
		tf.setDebugLevelId(debugLevelId);
		tf.setLogType("USER_DEBUG");
		tf.setTracedEntityId(user.getId());

		List<SaveResult> results = toolingApi.create(listOf(tf));
		if (!results.get(0).isSuccess())
		{
			UiUtils.showError("Error Enabling Trace", Arrays.asList(results.get(0).getErrors()).toString());
		}
		else
		{
			UiUtils.showStatusMessage("Tracing enabled for for next " + hours + " hour(s)");
		}

		return debugLevelId;
	}

	private List<SfdcRecord> findTraceFlags(UserRecord user, IProgressMonitor monitor)
	{
		String csoql = "select id, LogType, TracedEntityId from TraceFlag"
			+ " where TracedEntityId = '" + user.getId() + "' order by ExpirationDate desc";
		return queryAllSoql(csoql, monitor).getRecords();
	}

	/**
	 * Looks up an existing debug level by its generated developer name. When one is found its id
	 * is set, so save updates it; otherwise save inserts a new one. Every category must have a
	 * level in logLevels, because each one is read with name(). A failed save throws
	 * BusinessException. The saved id is returned.
	 */
	public String upsertDebugLevel(UserRecord user, String tracedId, DebugLogLevels logLevels,
		IProgressMonitor monitor)
	{
		String levelName = traceName(user, tracedId);
		String soql = "select id from DebugLevel where DeveloperName = '" + levelName + "' limit 1";
		String id = null;
		SoqlQueryState queryState = queryAllSoql(soql, monitor);
		if (!queryState.isEmpty())
			id = queryState.getRecord(0).getId();

		DebugLevel debugLevel = new DebugLevel();
		debugLevel.setApexCode(logLevels.get(LogCategory.APEX_CODE).name());
		debugLevel.setApexProfiling(logLevels.get(LogCategory.APEX_PROFILING).name());
		debugLevel.setCallout(logLevels.get(LogCategory.CALLOUT).name());
		debugLevel.setDatabase(logLevels.get(LogCategory.DB).name());
		debugLevel.setSystem(logLevels.get(LogCategory.SYSTEM).name());
		debugLevel.setValidation(logLevels.get(LogCategory.VALIDATION).name());
		debugLevel.setVisualforce(logLevels.get(LogCategory.VISUALFORCE).name());
		debugLevel.setWave(logLevels.get(LogCategory.WAVE).name());
		debugLevel.setWorkflow(logLevels.get(LogCategory.WORKFLOW).name());

		debugLevel.setDeveloperName(levelName);
		debugLevel.setMasterLabel(debugLevel.getDeveloperName());
		debugLevel.setId(id);

		List<SaveResult> results = toolingApi.save(listOf(debugLevel));
		if (!results.get(0).isSuccess())
		{
			throw new BusinessException("Error enabling trace flags " + Arrays.asList(results.get(0).getErrors()));
		}

		return results.get(0).getId();
	}

	private String traceName(UserRecord user, String tracedId)
	{
		String name = user.getUsername().replaceAll("@", "_").replaceAll("\\.", "_");
		name = "Realfire" + tracedId + "_" + name;
		name = StringUtils.truncate(name, 80);
		return name;
	}

	/**
	 * Cancel all trace flags for the given user
	 * 
	 * @param user
	 * @param monitor
	 */
	public void cancelTracing(UserRecord user, IProgressMonitor monitor)
	{
		List<SfdcRecord> flags = findTraceFlags(user, monitor);
		if (!flags.isEmpty())
		{
			List<DeleteResult> results = toolingApi
				.delete(flags.stream().map(SfdcRecord::getId).collect(Collectors.toList()));
			List<String> errors = new ArrayList<>();
			results.stream().filter(r -> !r.isSuccess()).forEach(r -> {
				errors.add(Arrays.asList(r.getErrors()).toString());
			});

			if (!errors.isEmpty())
				UiUtils.showError("Error Cancelling Tracing", errors.toString());
		}
	}

	public String getApexLogBody(String logId)
	{
		return runWithRetry(
			() -> getSoqlService().getWebContent(logId));
	}

	public byte[] getApexLogBytes(String logId)
	{
		return runWithRetry(
			() -> getSoqlService().getWebContentBytes(logId));
	}

	public File downloadToFile(String path, File outputFile)
	{
		return runWithRetry(() -> getSoqlService().downloadWebContent(path, outputFile));
	}

	public List<EmailLogFile> getEmailLogFiles()
	{
		return emailLogFiles;
	}

	public SalesforceConnection setEmailLogFiles(List<EmailLogFile> emailLogFiles)
	{
		this.emailLogFiles = emailLogFiles;
		return this;
	}

	/**
	 * The formatter is built on first use from the preferred time zone and kept until disconnect,
	 * so a zone change takes effect only after that. Output shows weekday, month, day, year,
	 * 12-hour time with AM/PM, and zone.
	 */
	public String formatDateTime(ZonedDateTime time)
	{
		if (time == null)
			return null;

		if (dateTimeFormatter == null)
		{
			String tzId = Preferences.getTimezoneId();
			dateTimeFormatter = DateTimeFormatter
				.ofPattern("EEE MMM d yyyy h:mm:ss a z")
				.withZone(ZoneId.of(tzId));
		}
		return dateTimeFormatter.format(time);
	}

	public ResetPasswordResult resetPassword(String userId, boolean sendEmail)
	{
		// Calls the partner API directly, so it needs an established connection.
		return partnerApi.resetPassword(userId, sendEmail);
	}

	public ExecuteApexResponse executeApex(String script, DebugLogLevels logLevels,
		boolean fetchLogBody)
	{
		return runWithRetry(() -> apexExecutor.executeAnonymous(script, logLevels, fetchLogBody));
	}

	public ExecuteApexResponse executeApexDefault(String script)
	{
		return runWithRetry(
			() -> apexExecutor.executeAnonymous(script, defaultDebugLogLevels, false));
	}

	public UserManager getUsersManager()
	{
		return userManager;
	}

	public ProsetManager getFavoritesManager()
	{
		return prosetManager;
	}

	public GroupAssignmentService getExplorerManager()
	{
		return groupAssignmentService;
	}

	public MetadataHandler getMetadataManager()
	{
		// metadataHandler is created in doConnect and dropped on disconnect, so the connection is
		// ensured before it is returned.
		ensureConnected();
		return metadataHandler;
	}

	public ListViewManager getListViewManager()
	{
		return listViewManager;
	}

	public FieldHistoryQuery getReportManager()
	{
		return fieldHistoryQuery;
	}

	public com.raldefen.realfire.internal.view.explorer.MetadataHandler getExplorerView()
	{
		ensureConnected();
		return explorerMetadataHandler;
	}

	/**
	 * When disconnected, connects with a progress dialog on the UI thread, then checks again. If
	 * the connection still did not come up, through cancel or failure, it throws
	 * UserCanceledException.
	 */
	public SalesforceConnection ensureConnected()
	{
		if (!connected)
		{
			UiUtils.runOnUiThread((Runnable) () -> {
				UiUtils.runWithProgress("Connecting to " + getName() + "...", -1, m -> connect(m));
			});
		}
		if (!isConnected())
			throw new UserCanceledException();

		return this;
	}

	/**
	 * Runs the command once the connection is established
	 * 
	 * @param command
	 * @return
	 */
	public SalesforceConnection runConnected(Runnable command)
	{
		if (isConnected())
			command.run();
		else
			runWithProgress("Connecting to " + getName() + "...", m -> {
				connect(m);
				UiUtils.runOnUiThread(command);
			});
		return this;
	}

	/**
	 * Executes anonymous apex and retrieves test class names from apex debug logs.
	 * 
	 * System.debug('Test Classes Start: '+ testClasses + ' :Test Classes End');
	 * 
	 * @param monitor
	 * @return
	 */
	public List<String> listTestClasses(IProgressMonitor monitor)
	{
		// The Apex searches classes containing "@isTest" and prints their names, each preceded by
		// a comma, between fixed markers. The closing marker begins at ":", so anything before it
		// stays inside the extracted text.
		String script = "ApexClass[] unitTests = [FIND '@isTest' IN ALL FIELDS"
			+ " RETURNING ApexClass(Id, Name)][0];\n"
			+ "String testClasses = '';\n"
			+ "for (ApexClass test : unitTests) {\n"
			+ "    testClasses += ',' + test.name;\n"
			+ "}\n"
			+ "System.debug('Test Classes Start: '+ testClasses + ' :Test Classes End');\n";

		ExecuteApexResponse executeApexResponse = executeApexDefault(script);

		// The opening marker includes the first comma, so the extracted text starts directly with
		// the first class name, as in "ATest,BTest". It is then split as CSV, blank entries are
		// dropped, and the names are sorted.
		String classesStr =
			substringBetween(executeApexResponse.getLogText(),
				"Test Classes Start: ,",
				":Test Classes End");

		return fromCsv(classesStr).stream()
			.filter(s -> isNotBlank(s))
			.sorted(TypeUtils::compare)
			.collect(Collectors.toList());
	}

	/**
	 * Queries global value sets once and caches them sorted by master label until disconnect. Each
	 * record is cast, so the query must return ValueSetRecord instances.
	 */
	public List<ValueSetRecord> getValueSets()
	{
		if (valueSetRecords == null)
		{
			SoqlQueryState queryState = UiUtils
				.runWithProgressResult("Getting Value Sets...", -1, m -> {
					return queryAllSoql(
						"select Description, Id, MasterLabel, DeveloperName, NamespacePrefix from GlobalValueSet",
						m);
				});
			valueSetRecords = queryState.getRecords().stream().map(r -> (ValueSetRecord) r)
				.sorted(compare(r -> r.getString("MasterLabel"))).collect(Collectors.toList());
		}
		return valueSetRecords;
	}

	/**
	 * Built from the session's user id, username and user type without a query, and cached until
	 * disconnect.
	 */
	public UserRecord getCurrentUser()
	{
		ensureConnected();
		if (currentUser == null)
		{
			currentUser = new UserRecord();
			SfdcSession session = getSession();
			currentUser.setId(session.getUserId());
			currentUser.setUsername(session.getUsername());
			currentUser.setUserType(session.getUserType());
		}
		return currentUser;
	}

	public ConnectionProperties getRecordCache()
	{
		return connectionProperties;
	}

	/**
	 * Deletes the cached object details of this connection
	 */
	public void clearWorkspace()
	{
		Dtils.deleteDirQuietly(WorkspaceManager.instance.getSobjectsDetailsDir(this));
		getSoqlService().clearDetailsCache();
	}

	/**
	 * Looks-up the given list of object names from this connection. Unless
	 * ignoreInvalid is true, an exception is thrown if any of the given object
	 * names is not valid for the connection. Names without a summary are left
	 * out.
	 * 
	 * @param objectNames
	 * @param ignoreInvalid
	 * @return
	 */
	public List<SobjectSummary> getSobjectSummaries(List<String> objectNames, boolean ignoreInvalid)
	{
		// All names are validated before any lookup, so one exception lists every invalid name
		// together.
		if (!ignoreInvalid)
		{
			List<String> invalidNames =
				objectNames.stream().filter(name -> !isObjectKnownForQuery(name)).collect(Collectors.toList());
			if (!invalidNames.isEmpty())
				throw new BusinessException("Invalid objects for connection [" + getName() + "]. "
					+ invalidNames);
		}
		return objectNames.stream().map(name -> getSobjectSummary(name)).filter(Objects::nonNull)
			.collect(Collectors.toList());
	}

	/**
	 * Groups given keys by object name. Creates 'Unknown' key if not found if add
	 * unknown is true.
	 * 
	 * @param keys
	 * @param addUnknown
	 * @return
	 */
	public MultiMap<String, String> groupKeysByPrefix(List<String> keys, boolean addUnknown)
	{
		MultiMap<String, String> grouped = new MultiMap<>();
		Map<String, String> prefixMap = getKeyPrefixMap();
		for (String key : keys)
		{
			String name = prefixMap.get(key.substring(0, 3));
			if (name != null)
			{
				grouped.put(name, key);
			}
			else if (addUnknown)
			{
				grouped.put("Unknown", key);
			}
		}
		return grouped;
	}

	/**
	 * Objects with a blank key prefix are skipped. If two objects share a prefix, the later one in
	 * the list wins.
	 */
	private Map<String, String> getKeyPrefixMap()
	{
		if (keyPrefixToObjectName == null)
		{
			keyPrefixToObjectName = new HashMap<>();
			getSobjectsList(false).getSobjects().forEach(s -> {
				if (isNotBlank(s.getKeyPrefix()))
				{
					keyPrefixToObjectName.put(s.getKeyPrefix(), s.getName());
				}
			});
		}
		return keyPrefixToObjectName;
	}

	public RecordPreviewLoader getCompareManager()
	{
		return recordPreviewLoader;
	}

	public void runWithProgress(String label, Consumer<IProgressMonitor> job)
	{
		runWithProgressFlag(label, false, job);
	}

	/**
	 * The job label is prefixed with the connection name. The counter is raised inside the job, so
	 * it counts only while the job runs, and the finally block lowers it even when the job throws.
	 */
	public void runWithProgressFlag(String label, boolean user, Consumer<IProgressMonitor> job)
	{
		UiUtils.createJob("[" + getName() + "] " + label, user, m -> {
			try
			{
				activeOperationCount.incrementAndGet();
				job.accept(m);
			}
			finally
			{
				activeOperationCount.decrementAndGet();
			}
		});
	}

	/**
	 * The synchronous counterpart of runWithProgressFlag: counts the supplier call while it runs
	 * on the calling thread.
	 */
	public <T> T runCounted(Supplier<T> supplier)
	{
		try
		{
			activeOperationCount.incrementAndGet();
			return supplier.get();
		}
		finally
		{
			activeOperationCount.decrementAndGet();
		}
	}

	public SobjectDetails getDetailsIfExists(String sobjectName)
	{
		// Returns null unless details are already cached, so it never fetches from the org.
		if (isQueryableObject(sobjectName))
		{
			return getCachedObjectDetails(sobjectName);
		}
		else
			return null;
	}

	public SfdcSession getSessionChecked()
	{
		ensureConnected();
		return session;
	}

	public int getActiveOperationCount()
	{
		return activeOperationCount.get();
	}

	public MetadataQueries getObjectManager()
	{
		return metadataQueries;
	}

	/**
	 * Opens each object's key prefix path. This fetches the object's details if they are not
	 * cached yet.
	 */
	public void openObjectNewPages(List<String> objectNames)
	{
		for (String objectName : objectNames)
		{
			openUrl("/" + getCachedObjectDetails(objectName).getKeyPrefix());
		}
	}

	/**
	 * Custom objects open by their setup id, and are skipped when they have no id. Standard
	 * objects open the layout field list by name.
	 */
	public void openCustomObjectPages(List<String> selectedObjects)
	{
		for (String objectName : selectedObjects)
		{
			SobjectSummary osummary = getSobjectSummary(objectName);
			if (osummary.isCustom())
			{
				if (isNotBlank(osummary.getId()))
				{
					openUrl(osummary.getId() + "?setupid=CustomObjects");
				}
			}
			else
			{
				openUrl("/p/setup/layout/LayoutFieldList?type=" + objectName);
			}
		}
	}

	public void openNewValueSetPage()
	{
		openUrl("/01I/e");
	}

	public void openNewFieldPage(String objectName)
	{
		// Custom-defined objects pass their id as the entity. Other objects pass their name.
		SobjectSummary osummary = getSobjectSummary(objectName);
		if (osummary.isCustomDefinedObject())
			openUrl("/p/setup/field/NewCustomFieldStageManager?entity=" + osummary.getId());
		else
			openUrl("/p/setup/field/NewCustomFieldStageManager?entity=" + osummary.getName());
	}

	public ProsetSecurityService getComparisonManager()
	{
		return prosetSecurityService;
	}

	public void openDeploymentDetails(String asyncId)
	{
		openUrl("/changemgmt/monitorDeploymentsDetails.apexp?asyncId=" + asyncId);
	}

	public void openDeploymentMonitor()
	{
		openUrl("/changemgmt/monitorDeployment.apexp");
	}

	/**
	 * Throws exception if metadata api access is not provided
	 */
	public void requireMetadataApi()
	{
		ensureConnected();

		if (hasMetadataApi)
		{
			getSession().setHasMetadataApiAccess(true);
			getMetadataManager().listMetadataOfType(MetadataType.Settings);
		}

		if (!getSession().isHasMetadataApiAccess())
			throw new MetadataApiAuthException();
	}

	/**
	 * Returns string after prefixing the connection name
	 * 
	 * @param text
	 * @return
	 */
	public String prefixWithName(String text)
	{
		return "[" + getName() + "] " + text;
	}

	@Override
	public MetadataListResult getMetadataList(List<MetadataListReq> requests,
		boolean refreshed)
	{
		// getExplorerView ensures the connection first. The metadata methods below go through it
		// the same way.
		return getExplorerView().listMetadataBatch(requests, refreshed, true);
	}

	@Override
	public MetadataResource getMetadataComponent(MetadataType metadataType,
		String fullName)
	{
		return getExplorerView().getMetadataResource(metadataType, fullName);
	}

	@Override
	public File getMetadataFile(String fullFileName)
	{
		// Returns null when no file exists at the resolved metadata path.
		File file = new File(getExplorerView().getMetadataPath(fullFileName));
		if (file != null && file.exists())
			return file;
		else
			return null;
	}

	@Override
	public MetadataComponentContent getMetadataContent(MetadataResource mdResource,
		boolean refreshed)
	{
		return getExplorerView().getComponentContent(mdResource, refreshed, new NullProgressMonitor());
	}

	@Override
	public String getOrgNamespace()
	{
		return getOrgInfo().getNamespace();
	}

	@Override
	public String getExtendedName()
	{
		// Produces the name followed by the org type's constant name in brackets, such as "Dev
		// [TYPE]".
		return getName() + " [" + getConfig().getOrgType().name() + "]";
	}

	/**
	 * Created lazily. resetState clears it only if it has been created.
	 */
	public SetupEntityCache getAttachmentsManager()
	{
		if (setupEntityCache == null)
			setupEntityCache = new SetupEntityCache(this);
		return setupEntityCache;
	}

	/**
	 * Casts its argument, so comparing with any other type throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o)
	{
		return compareByName((SalesforceConnection) o);
	}
}
