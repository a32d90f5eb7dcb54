/*
 * Chooses how long a pooled HTTP connection may stay idle, based on the response's Keep-Alive
 * header, with a ceiling of 60 seconds.
 */
package com.raldefen.realfire.internal.restclient;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class TimeoutKeepAliveStrategy implements ConnectionKeepAliveStrategy {

	@Override
	public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		// Honor 'keep-alive' header
		HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
		// The first element named "timeout", matched without regard to case and having a value,
		// decides the result.
		while (it.hasNext()) {
			HeaderElement he = it.nextElement();
			String param = he.getName();
			String value = he.getValue();
			if (value != null && param.equalsIgnoreCase("timeout")) {
				// The header gives seconds and the result is in milliseconds. timeout=5 gives
				// 5000, and timeout=120 is capped to 60000. A non-numeric value makes parseInt
				// throw NumberFormatException.
				return Math.min(60, Integer.parseInt(value)) * 1000;
			}
		}

		// otherwise keep alive for 60 seconds
		return 60 * 1000;
	}

}
