/*
 * Builds a new Salesforce connector config for each API client, using the user's preferences for
 * proxy, certificate handling, compression and timeouts.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.realfire.internal.connection.CertTrustTransport;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;
import com.sforce.ws.ConnectorConfig;

public class ConnectorConfigFactory
{
    public static ConnectorConfig createConnectorConfig()
    {
        ConnectorConfig config = new NoVerifyConnectorConfig();

        NetworkConfig proxyInfo = ProxyProvider.INSTANCE.getProxyInfo();

        // With no proxy info the config connects directly.
        if (proxyInfo != null) {
            config.setProxy(proxyInfo.getProxyHost(), proxyInfo.getProxyPort());
            config.setProxyUsername(proxyInfo.getProxyUsername());
            config.setProxyPassword(proxyInfo.getProxyPassword());
        }

        // The transport is registered as a class rather than an instance, so the
        // ignore-certificate preference is passed through a static setter, refreshed each time a
        // config is built.
        CertTrustTransport.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());

        config.setTransport(CertTrustTransport.class);
        config.setCompression(true);
        // Preferences hold seconds while the config takes milliseconds, so 30 becomes 30000.
        config.setConnectionTimeout(Preferences.getConnectionTimeoutSecs() * 1000);
        config.setReadTimeout(Preferences.getReadTimeoutSecs() * 1000);

        return config;
    }
}
