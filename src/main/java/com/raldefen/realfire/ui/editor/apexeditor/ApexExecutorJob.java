/*
 * Runs one anonymous Apex execution as a background job and reports the outcome back on the UI
 * thread. The caller supplies the connection, script, log levels and two callbacks; the success
 * callback gets a context holding the server response stamped with the elapsed wall-clock time,
 * and the error callback gets a context with no result plus the exception.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexContext;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ApexExecutorJob extends Job {
  private final SalesforceConnection connection;
  private final String apex;
  private final Consumer<ExecuteApexContext> successConsumer;
  private final BiConsumer<ExecuteApexContext, Throwable> errorConsumer;
  private final DebugLogLevels logLevels;
  /**
   * Set when run begins, so timing covers only the server call and not the wait for the job to be
   * scheduled.
   */
  private long start = 0L;

  public ApexExecutorJob(SalesforceConnection connection, Consumer<ExecuteApexContext> successConsumer,
      BiConsumer<ExecuteApexContext, Throwable> errorConsumer, String apex, DebugLogLevels logLevels) {
    super("Executing Anonymous Apex...");
    this.connection = connection;
    this.successConsumer = successConsumer;
    this.errorConsumer = errorConsumer;
    this.apex = apex;
    this.logLevels = logLevels;
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {
    int ticks = 1;
    monitor.beginTask("Executing Anonymous Apex", ticks);

    start = System.currentTimeMillis();
    try {
      ExecuteApexResponse resp = connection.executeApex(apex, logLevels, true);
      // Elapsed milliseconds are narrowed to int, which holds durations up to roughly 24 days.
      int timeTaken = (int) (System.currentTimeMillis() - start);
      resp.setTimeTaken(timeTaken);
      // Callbacks touch widgets, so they are dispatched to the UI thread rather than invoked from
      // the job thread.
      UiUtils.acceptOnUiThread(successConsumer, new ExecuteApexContext(connection, resp));
    } catch (Exception e) {
      // Exceptions go to errorConsumer with the connection and the executed Apex (no result)
      // instead of failing the job, so run always returns OK status.
      UiUtils.runOnUiThread(() -> errorConsumer.accept(new ExecuteApexContext(connection, new ExecuteApexResponse(apex, null)), e));
    }

    return Status.OK_STATUS;
  }
}
