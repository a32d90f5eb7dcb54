/*
 * Wraps an SLF4J logger named by the given string and forwards each call to it directly; debug
 * messages are dropped when the resolved environment is production.
 */
package com.raldefen.realfire.internal.logging;

import com.raldefen.common.core.network.Environment;
import com.raldefen.realfire.internal.settings.SettingsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logger2 {
	private Logger logger;

	public Logger2(String clsName) {
		logger = LoggerFactory.getLogger(clsName);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void debug(String msg) {
		if (SettingsService.INSTANCE.resolveEnvironment() != Environment.prd) {
			logger.debug(msg);
		}
	}

	public void error(String msg, Throwable ex) {
		logger.error(msg, ex);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void info(String msg, Throwable ex) {
		logger.info(msg, ex);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

}
