/*
 * Parses a callout request log line into an HTTP method and an endpoint, and labels the entry as a
 * Callout code unit.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CalloutRequestEntry extends DebugLogCallStackEntry {

	private String method;
	private String url;

	public CalloutRequestEntry() {
	}

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);

		setCodeUnitType(CodeUnitType.Callout);

		Dtils.runQuietly(() -> {
			// Works on the second |-separated field. For example, [Endpoint=/svc, Method=GET]
			// gives url /svc, method GET and name GET /svc. If either part is missing, the name is
			// SOAP Call.
			String details4 = StringUtils.trim(StringUtils.split(details, "|")[1]);
			url = StringUtils.substringBetween(details4, "[Endpoint=", ", Method=");
			method = StringUtils.substringBetween(details4, ", Method=", "]");
			if (Dtils.isBlank(url) || Dtils.isBlank(method)) {
				setCodeUnitName("SOAP Call");
			} else {
				setCodeUnitName(method + " " + url);
			}
		});
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}
}
