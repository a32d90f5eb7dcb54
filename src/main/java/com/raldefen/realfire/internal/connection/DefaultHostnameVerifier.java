/*
 * Delegates each hostname check to the JVM-wide default verifier from HttpsURLConnection, fetched
 * afresh on every call.
 */
package com.raldefen.realfire.internal.connection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class DefaultHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
