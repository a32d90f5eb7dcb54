/*
 * Handles Eclipse workbench status reports by filtering on the attached exception. Reports without
 * an exception and user cancellations are ignored. Business and connection failures go to UiUtils
 * instead of the default dialog. Any other exception goes first to the default workbench handling
 * and then to AppLogger, which logs it and may report it.
 */
package com.raldefen.realfire.internal.logging;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionException;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.WorkbenchErrorHandler;

public class WorkbenchStatusHandler extends WorkbenchErrorHandler {

	@Override
	public void handle(StatusAdapter statusAdapter, int style) {
		Dtils.runQuietly(() -> {
			Throwable throwable = statusAdapter.getStatus().getException();
			if (throwable == null) {
				return;
			}

			if (throwable instanceof UserCanceledException) {
				return;
			}

			if (throwable instanceof BusinessException || throwable instanceof ConnectionException) {
				UiUtils.handleError(throwable);
				return;
			}

			// The default handling runs first, and only then is the exception passed on for
			// logging and reporting.
			super.handle(statusAdapter, style);

			if (statusAdapter.getStatus() != null && statusAdapter.getStatus().getException() != null) {
				AppLogger.instance.logError("Error while processing request",
						statusAdapter.getStatus().getException());
			}
		});
	}

}
