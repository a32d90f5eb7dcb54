/*
 * Works out the application's install folder from the Eclipse platform install location, trims the
 * macOS bundle suffix and logs the result.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInfo {
	
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.utils.AppInfo");

	public static final AppInfo instance = new AppInfo();

	private RuntimeInfo runtimeInfo = RuntimeInfo.INSTANCE;

	public String getAppPath() {
		try {
			String appPath = Dtils.normalizeFilePath(Platform.getInstallLocation().getURL().getFile().toString());
			if (runtimeInfo.isMac()) {
				// On macOS, everything from the last "/Contents/Eclipse" onward is cut, so
				// "/Applications/App.app/Contents/Eclipse" becomes "/Applications/App.app";
				// substringBeforeLast leaves the path unchanged when that marker is absent.
				appPath = StringUtils.substringBeforeLast(appPath, "/Contents/Eclipse");
			}
			if (runtimeInfo.isLinux() || runtimeInfo.isWindows()) {
				appPath = StringUtils.substringBeforeLast(appPath, "");
			}
			appPath = Dtils.normalizeFilePath(appPath);
			logger.info("Identified AppPath = " + appPath);
			return appPath;
		} catch (Exception ex) {
			// Any failure is logged and rethrown as an unchecked SystemException, so callers never
			// receive a null path.
			UiUtils.logError(ex);
			throw new SystemException("Exception while getting the app path", ex);
		}
	}
}
