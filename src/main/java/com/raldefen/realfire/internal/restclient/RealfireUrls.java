/*
 * Builds every URL the client uses for two backends, a license/API server and a public website,
 * and holds them in one shared instance. Each base URL is resolved again on every call: a
 * non-blank JVM system property wins, otherwise the host is looked up in a per-environment table
 * using the environment chosen by SettingsService. Endpoint methods append a fixed path to the
 * matching base. Most license-server endpoints also carry the app version and OS type as query
 * parameters.
 */
package com.raldefen.realfire.internal.restclient;

import com.raldefen.common.core.network.Environment;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.dialogs.Version2;
import com.raldefen.realfire.internal.license.SystemFingerprint;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Map;

public class RealfireUrls {

  /**
   * Computed once when the class loads and URL-encoded, so every query string reuses the same
   * values. A version change while the app is running is not picked up.
   */
  private static String encodedVersion = Dtils.urlEncode(new Version2(UiUtils.getAppVersion()).toString());
  private static String encodedOs = Dtils.urlEncode(RuntimeInfo.INSTANCE.getOsType().toString());

  /**
   * Declared after the two static encoded values, so those are already set when the single
   * instance is built.
   */
  public static RealfireUrls instance = new RealfireUrls();

  /**
   * License-server hosts keyed by environment. They are used only when the
   * realfire.licenseServerBaseUrl property is blank or unset.
   */
  private Map<Environment, String> licenseServerUrls = Dtils.mapOf(
    Environment.local, "http://localhost:9010",
    Environment.dev, "https://license-dev.vendor.example",
    Environment.prd, "https://product.vendor.example"
  );

  /**
   * Website hosts keyed by environment. They are used only when the realfire.webBaseUrl property
   * is blank or unset.
   */
  private Map<Environment, String> webUrls = Dtils.mapOf(
    Environment.local, "http://localhost:9000",
    Environment.dev, "https://dev.vendor.example",
    Environment.prd, "https://www.vendor.example"
  );

  /**
   * Private, so instance is the only way to get the URLs.
   */
  private RealfireUrls() {
  }

  public String oauthCallbackUrl() {
    return licenseServerBaseUrl() + "/api/v1.0/oauth/callback";
  }

  public String errorsUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/errors";
  }

  public String statsCollectUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/stats/collect";
  }

  public String licenseCheckUrl() {
    // The shape shared by most endpoints below: base + path + "?version=" + encoded version +
    // "&os=" + encoded OS.
    return licenseServerBaseUrl() + "/api/v2.0/license/check?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String connectCheckUrl() {
    return licenseServerBaseUrl() + "/api/connect-check?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String backupCreateUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/backups/create?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String backupListUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/backups/list?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String backupDeleteUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/backups/delete?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String backupGetUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/backups/get?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String trialRegisterUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/trial/register?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String licenseActivateUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/license/activate?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String convertToFreeUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/license/convert-to-free?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String versionCheckUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/version/check?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String supportNewUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/support/new?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String reviewNewUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/review/new?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String referralsUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/referrals?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String emailSendUrl() {
    return licenseServerBaseUrl() + "/api/v2.0/email/send?version=" + encodedVersion + "&os=" + encodedOs;
  }

  public String oauthCheckStatusUrl() {
    // Unlike the other query-string endpoints, this one sends only the version, with no os
    // parameter.
    return licenseServerBaseUrl() + "/api/v2.0/oauth/check-status?version=" + encodedVersion;
  }

  public String buyUrl() {
    // The website purchase link carries the URL-encoded machine id as trialId, along with the
    // encoded version.
    return webBaseUrl() + "/products/realfire/buy?from=trials&trialId=" + Dtils.urlEncode(SystemFingerprint.getMachineId()) + "&version=" + encodedVersion;
  }

  /**
   * The property is read on every call, so setting -Drealfire.licenseServerBaseUrl (or setting it
   * at runtime) redirects all license-server endpoints without code changes.
   */
  public String licenseServerBaseUrl() {
    var url = System.getProperty("realfire.licenseServerBaseUrl");
    if (Dtils.isNotBlank(url)) {
      return url;
    }

    // Uses the license environment (resolveLicEnvironment), which may differ from the environment
    // webBaseUrl uses.
    return licenseServerUrls.get(SettingsService.INSTANCE.resolveLicEnvironment());
  }

  public String webBaseUrl() {
    var url = System.getProperty("realfire.webBaseUrl");
    if (Dtils.isNotBlank(url)) {
      return url;
    }

    // Uses the general environment setting, not the license one, so the two hosts can point at
    // different environments.
    return webUrls.get(SettingsService.INSTANCE.resolveEnvironment());
  }

  public String webRoot() {
    return webBaseUrl();
  }

  public String referUrl() {
    return webBaseUrl() + "/products/realfire/refer";
  }

  public String releaseNotesUrl() {
    return webBaseUrl() + "/products/realfire/release-notes";
  }

  public String newIssueUrl() {
    // A fixed address that ignores both the property override and the environment.
    return "https://github.com/example-vendor/realfire/issues/new";
  }

  public String setupDocsUrl() {
    return webBaseUrl() + "/products/realfire/docs#setup";
  }

  public String formulasDocsUrl() {
    return webBaseUrl() + "/products/realfire/docs/formulas";
  }

  public String productUrl() {
    return webBaseUrl() + "/products/realfire";
  }

  public String userImportDocsUrl() {
    return webBaseUrl() + "/products/realfire/docs#user-import";
  }

  public String pricingUrl() {
    return webBaseUrl() + "/products/realfire/pricing";
  }

  public String changelogUrl() {
    return webBaseUrl() + "/products/realfire/release-notes";
  }
}
