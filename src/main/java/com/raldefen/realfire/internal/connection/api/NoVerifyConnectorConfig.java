/*
 * Configs from ConnectorConfigFactory use this class, so their tooling and partner endpoint checks
 * do nothing.
 */
package com.raldefen.realfire.internal.connection.api;

import com.sforce.ws.ConnectorConfig;

public class NoVerifyConnectorConfig extends ConnectorConfig
{

    @Override
    public void verifyToolingEndpoint()
    {
        // endpoint verification is skipped
    }

    @Override
    public void verifyPartnerEndpoint()
    {
        // endpoint verification is skipped
    }
}
