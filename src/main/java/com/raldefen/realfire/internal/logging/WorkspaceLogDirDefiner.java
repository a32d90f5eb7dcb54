/*
 * Logback creates this definer from its configuration and calls getPropertyValue to obtain the
 * value of a property.
 */
package com.raldefen.realfire.internal.logging;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import ch.qos.logback.core.PropertyDefinerBase;

/**
 * Gives /logback.xml the folder of the workspace log file that OpenRealfireLogHandler opens and
 * CleanupLogsHandler clears: the workspace folder (Eclipse's instance location) plus its log path.
 */
public class WorkspaceLogDirDefiner extends PropertyDefinerBase {

	@Override
	public String getPropertyValue() {
		// Plain concatenation: the logs path must begin with a separator, or the two parts run
		// together.
		return UiUtils.getWorkspacePath() + WorkspaceManager.instance.getRfCommonLogsPath();
	}
}
