/*
 * Logs in either with a SOAP partner login using username and password, or through OAuth. The
 * OAuth path opens the browser, polls the broker until it reports success or error, then reads the
 * identity URL with the access token. Both paths build the session in createSession, which derives
 * every service endpoint from the partner SOAP URL and the version, and then fill in user and org
 * details. A null org type means sandbox. Failures surface as unchecked exceptions: converted API
 * errors, BusinessException, UserCanceledException or PasswordExpiredException.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.connection.api.ApiExecutorBase;
import com.raldefen.realfire.internal.connection.api.ConnectorConfigFactory;
import com.raldefen.realfire.internal.connection.model.OAuthInitResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a connection in and builds its {@link SfdcSession}.
 * <ul>
 * <li>Username/password: a partner API SOAP login() at
 * &lt;login host of the org type&gt;/services/Soap/u/&lt;version&gt;.</li>
 * <li>OAuth: the authorization runs in the browser through the licence server, which acts as the
 * OAuth broker (it holds the connected app); this client polls the broker for the tokens and then
 * logs in with the access token through the identity URL.</li>
 * </ul>
 * A version of "Latest" (or blank) means 44.0.
 */
public class LoginHandler {
	private static final Logger logger = LoggerFactory.getLogger(LoginHandler.class);
	/**
	 * Returned for blank or "Latest" versions, and passed as the parse fallback in toApiVersion.
	 */
	private static final double LATEST_VERSION = 44.0;
	/**
	 * Five minutes in total, polled every two seconds, which allows at most about 150 status
	 * checks per authorization.
	 */
	private static final long OAUTH_TIMEOUT_MILLIS = 5 * 60 * 1000L;
	private static final long OAUTH_POLL_MILLIS = 2000L;

	public SfdcSession loginWithCredentials(String name, String username, String password, OrgType orgType,
			String version) {
		OrgType type = orgType == null ? OrgType.sandbox : orgType;
		double apiVersion = toApiVersion(version);
		// e.g. version "42.0" gives .../services/Soap/u/42.0, and "Latest" gives .../u/44.0
		// because the double prints with its decimal.
		String endpoint = type.getLoginUrl() + "/services/Soap/u/" + apiVersion;
		logger.info("Logging in connection [{}] as [{}] at {}", name, username, endpoint);

		LoginResult result;
		try {
			ConnectorConfig config = ConnectorConfigFactory.createConnectorConfig();
			config.setAuthEndpoint(endpoint);
			config.setServiceEndpoint(endpoint);
			// Manual login keeps PartnerConnection from logging in by itself, so login() below is
			// the only authentication call.
			config.setManualLogin(true);
			PartnerConnection partnerConnection = new PartnerConnection(config);
			partnerConnection.setCallOptions(ProductInfo.agentName, "");
			result = partnerConnection.login(username, password);
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown through ApiExecutorBase.toRuntimeException,
			// because this method declares no checked exceptions.
			throw ApiExecutorBase.toRuntimeException(e);
		}

		// createSession already derives a metadata URL; the next line replaces it with the one the
		// login result reports.
		SfdcSession session = createSession(result.getSessionId(), result.getServerUrl(), apiVersion, type);
		session.setMetadataUrl(result.getMetadataServerUrl());
		session.setUserId(result.getUserId());
		GetUserInfoResult info = result.getUserInfo();
		if (info != null) {
			// Splits the trimmed full name at its last space, e.g. "Ann Marie Lee" gives first
			// name "Ann Marie" and last name "Lee"; a null full name becomes empty first.
			String fullName = StringUtils.trimToEmpty(info.getUserFullName());
			session.setUsername(info.getUserName()).setEmail(info.getUserEmail())
					.setFirstName(StringUtils.substringBeforeLast(fullName, " "))
					.setLastName(fullName.contains(" ") ? StringUtils.substringAfterLast(fullName, " ") : fullName)
					.setLanguage(info.getUserLanguage()).setLocale(info.getUserLocale())
					.setOrgId(info.getOrganizationId()).setOrgName(info.getOrganizationName())
					.setTimezoneId(info.getUserTimeZone()).setUserType(info.getUserType());
		} else {
			// Without user info only the login username is known, so the other user and org fields
			// stay unset.
			session.setUsername(username);
		}

		// Checked only after the session is built, because the frontdoor link needs its server URL
		// and session id. The link opens the change-password page with that session.
		if (result.isPasswordExpired()) {
			String frontdoor = session.getServerUrl() + "/secur/frontdoor.jsp?sid=" + session.getSessionId()
					+ "&retURL=" + Dtils.urlEncode("/_ui/system/security/ChangePassword");
			throw new PasswordExpiredException(frontdoor,
					"Password of [" + username + "] has expired. Please change it in Salesforce and try again.");
		}
		return session;
	}

	/**
	 * Opens the browser authorization through the broker and waits (up to five minutes) until the
	 * broker reports the outcome for this request.
	 */
	public OAuthInitResponse initOAuth(IProgressMonitor monitor, boolean interactive, String name, String username,
			OrgType orgType, String version) {
		OrgType type = orgType == null ? OrgType.sandbox : orgType;
		// A random state ties this request to the broker's answer; waitForOAuthStatus polls with
		// the same value.
		String state = UUID.randomUUID().toString();
		String authorizeUrl = RealfireUrls.instance.oauthCallbackUrl() + "?state=" + Dtils.urlEncode(state)
				+ "&loginUrl=" + Dtils.urlEncode(type.getLoginUrl())
				+ (Dtils.isNotBlank(username) ? "&login_hint=" + Dtils.urlEncode(username) : "");
		logger.info("Starting OAuth login for connection [{}]", name);
		if (monitor != null)
			monitor.subTask("Waiting for authorization in the browser...");
		// The browser opens before polling starts, and the method then blocks in
		// waitForOAuthStatus until success, error, timeout or cancel.
		UiUtils.openUrl(authorizeUrl);

		OAuthStatusResponse status = waitForOAuthStatus(monitor, state);
		// Only the identity URL and access token from the status are used to log in; the whole
		// status is returned alongside the session.
		SfdcSession session = loginWithOAuthToken(type, status.getIdUrl(), status.getAccessToken(), version);
		return new OAuthInitResponse(status, session);
	}

	private OAuthStatusResponse waitForOAuthStatus(IProgressMonitor monitor, String state) {
		long deadline = System.currentTimeMillis() + OAUTH_TIMEOUT_MILLIS;
		// Each pass checks for cancel and posts the state to the status URL. It returns on
		// "success" and throws on "error", in any case; a null or other status waits two seconds
		// and tries again.
		while (System.currentTimeMillis() < deadline) {
			if (monitor != null && monitor.isCanceled())
				throw new UserCanceledException();
			OAuthStatusResponse status = new RestClient().postObjectAs(RealfireUrls.instance.oauthCheckStatusUrl(),
					Dtils.mapOf("state", state), OAuthStatusResponse.class);
			if (status != null && "success".equalsIgnoreCase(status.getStatus()))
				return status;
			if (status != null && "error".equalsIgnoreCase(status.getStatus()))
				throw new BusinessException("OAuth authorization failed: " + status.getMessage());
			try {
				Thread.sleep(OAUTH_POLL_MILLIS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before reporting the interruption as a user cancel.
				Thread.currentThread().interrupt();
				throw new UserCanceledException();
			}
		}
		// The deadline is checked only before each request, so the last poll can end slightly
		// after five minutes.
		throw new BusinessException("OAuth authorization was not completed in time. Please try again.");
	}

	/**
	 * Reads the identity URL with the access token and builds the session from its user details
	 * and API endpoints. A 403 from the identity service surfaces as a RestException (forbidden).
	 */
	@SuppressWarnings("unchecked")
	public SfdcSession loginWithOAuthToken(OrgType orgType, String idUrl, String accessToken, String version) {
		double apiVersion = toApiVersion(version);
		// Sends the access token as a Bearer Authorization header on the identity request.
		RestClient client = new RestClient(null, Dtils.mapOf("Authorization", "Bearer " + accessToken));
		Map<String, Object> identity = client.getObject(idUrl, Map.class);
		Map<String, Object> urls = (Map<String, Object>) identity.get("urls");
		// Any {version} placeholder in the partner URL is replaced with the version text, e.g.
		// "44.0".
		String partnerUrl = TypeUtils.toString(urls.get("partner")).replace("{version}", String.valueOf(apiVersion));
		URI uri = URI.create(partnerUrl);
		String serverUrl = uri.getScheme() + "://" + uri.getAuthority();

		SfdcSession session = createSession(accessToken, partnerUrl, apiVersion, orgType);
		session.setServerUrl(serverUrl);
		// The metadata URL from the identity response replaces the derived one only when present;
		// otherwise createSession's value stays.
		if (urls.get("metadata") != null)
			session.setMetadataUrl(TypeUtils.toString(urls.get("metadata")).replace("{version}", String.valueOf(apiVersion)));
		// Identity fields are copied as they come; unlike the credentials path, no org name is set
		// here.
		session.setUserId(TypeUtils.toString(identity.get("user_id"))).setUsername(TypeUtils.toString(identity.get("username")))
				.setEmail(TypeUtils.toString(identity.get("email")))
				.setFirstName(TypeUtils.toString(identity.get("first_name")))
				.setLastName(TypeUtils.toString(identity.get("last_name")))
				.setLanguage(TypeUtils.toString(identity.get("language")))
				.setLocale(TypeUtils.toString(identity.get("locale")))
				.setOrgId(TypeUtils.toString(identity.get("organization_id")))
				.setTimezoneId(TypeUtils.toString(identity.get("timezone")))
				.setUserType(TypeUtils.toString(identity.get("user_type")));
		return session;
	}

	/**
	 * Asks the broker for a new access token for the refresh token. Returns null when none is
	 * given, so that the caller runs the browser authorization again.
	 */
	public String refreshAccessToken(ConnectionConfig config, String refreshToken) {
		// Failures are logged and also return null, so the caller cannot tell them apart from a
		// missing token.
		try {
			// Posts to the callback URL, not the status URL used while polling, with the refresh
			// token and the org type's login URL.
			OAuthStatusResponse status = new RestClient().postObjectAs(RealfireUrls.instance.oauthCallbackUrl(),
					Dtils.mapOf("refreshToken", refreshToken, "loginUrl", config.getOrgType().getLoginUrl()),
					OAuthStatusResponse.class);
			return status == null ? null : status.getAccessToken();
		} catch (Exception e) {
			logger.warn("Could not refresh the access token of [{}]: {}", config.getName(), e.getMessage());
			return null;
		}
	}

	/**
	 * Derives every endpoint from the partner SOAP URL, e.g.
	 * https://na1.salesforce.com/services/Soap/u/44.0/00D..., whose scheme and host are the
	 * instance base URL.
	 */
	private SfdcSession createSession(String sessionId, String partnerUrl, double apiVersion, OrgType orgType) {
		URI uri = URI.create(partnerUrl);
		String serverUrl = uri.getScheme() + "://" + uri.getAuthority();
		// ".../services/Soap/u/<version>/<orgId>": the org id part, when present, ends every SOAP URL
		String orgId = StringUtils.substringAfter(StringUtils.substringAfter(partnerUrl, "/services/Soap/u/"), "/");
		// Traced: "44.0/00Dxx" after the SOAP prefix gives "00Dxx" and the suffix "/00Dxx". With
		// no slash after the version both are empty, so the metadata and tooling URLs end at the
		// version.
		String orgIdSuffix = orgId.isEmpty() ? "" : "/" + orgId;
		String host = uri.getHost();
		// Drops a trailing .salesforce.com ignoring case, e.g. host na1.salesforce.com gives
		// instance id "na1"; any other host stays whole.
		String instanceId = StringUtils.removeEndIgnoreCase(host, ".salesforce.com");

		// The metadata and tooling SOAP URLs keep the org id suffix, while the Apex SOAP and REST
		// URLs never get it; version 44.0 gives the REST base /services/data/v44.0.
		return new SfdcSession().setSessionId(sessionId).setServerUrl(serverUrl).setPartnerUrl(partnerUrl)
				.setMetadataUrl(serverUrl + "/services/Soap/m/" + apiVersion + orgIdSuffix)
				.setToolingSoapUrl(serverUrl + "/services/Soap/T/" + apiVersion + orgIdSuffix)
				.setApexUrl(serverUrl + "/services/Soap/s/" + apiVersion)
				.setRestUrl(serverUrl + "/services/data/v" + apiVersion)
				.setToolingRestUrl(serverUrl + "/services/data/v" + apiVersion + "/tooling")
				.setInstanceId(instanceId).setVersion(apiVersion).setOrgType(orgType)
				.setCreatedAt(ZonedDateTime.now());
	}

	private double toApiVersion(String version) {
		if (Dtils.isBlank(version) || "Latest".equalsIgnoreCase(version))
			return LATEST_VERSION;
		// Any other text is parsed by Dtils.parseDouble, with 44.0 passed as the fallback value.
		return Dtils.parseDouble(version, LATEST_VERSION);
	}
}
