/*
 * Extends the WSC JDK transport so that, while a static flag is on, any config passed to setConfig
 * without its own SSL context receives a shared context whose trust manager accepts every
 * certificate. The flag is read at each setConfig call, so changing it affects only transports
 * configured afterwards. The context is built on first need and then reused.
 */
package com.raldefen.realfire.internal.connection;

import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.transport.JdkHttpTransport;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport of the Salesforce client library (WSC). It talks to https endpoints and, as the JDK
 * transport it builds on, to plain http endpoints (e.g. a local test server). When the preference
 * to ignore certificate errors is on, https certificates are not verified.
 */
public class CertTrustTransport extends JdkHttpTransport {
	private static final Logger logger = LoggerFactory.getLogger(CertTrustTransport.class);
	/**
	 * volatile so that a change made on one thread is seen when transports are configured on
	 * others.
	 */
	private static volatile boolean ignoreCertErrors;
	private static SSLContext trustAllContext;

	public CertTrustTransport() {
		super();
	}

	public CertTrustTransport(ConnectorConfig config) {
		super(config);
	}

	public static void setIgnoreCertErrors(boolean ignore) {
		ignoreCertErrors = ignore;
	}

	@Override
	public void setConfig(ConnectorConfig config) {
		// A context already set on the config is left alone, so the flag never replaces one that
		// was supplied explicitly.
		if (ignoreCertErrors && config.getSslContext() == null) {
			SSLContext context = getTrustAllContext();
			if (context != null) {
				config.setSslContext(context);
			}
		}
		super.setConfig(config);
	}

	/**
	 * synchronized so that concurrent first calls build only one context.
	 */
	private static synchronized SSLContext getTrustAllContext() {
		if (trustAllContext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, new SecureRandom());
				trustAllContext = context;
			} catch (Exception e) {
				// trustAllContext stays null, so this call returns null, the config keeps default
				// verification, and the next call tries again.
				logger.warn("Could not create the trust-all SSL context; certificates stay verified", e);
			}
		}
		return trustAllContext;
	}
}
