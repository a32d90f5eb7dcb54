/*
 * Runs one background action at a time for a view and refuses a new request with a status error
 * while the busy flag is set. Each action runs either as a cancelable progress task tied to a
 * composite or as a job. Its progress monitor is kept so that cancel can stop it. After cancel,
 * errors thrown by the action are logged as warnings instead of rethrown.
 */
package com.raldefen.realfire.internal.ui;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Refresher {
    private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.utils.Refresher");
    /**
     * compareAndSet on this flag is what keeps the one-at-a-time rule even when two runs are
     * requested together.
     */
    private AtomicBoolean busy = new AtomicBoolean();
    private IProgressMonitor monitor;
    private boolean disposed;

    public void run(Composite composite, String threadName, Consumer<IProgressMonitor> action) {
        // Only the caller that flips the flag from false to true proceeds; a second request during
        // a running action gets the status message and returns.
        if(!busy.compareAndSet(false, true)) {
            UiUtils.showStatusError2("Previous action is still in progress! Please try again later.");
            return;
        }
        UiUtils.runWithCancelableProgress(composite, threadName,
                (IProgressMonitor monitor) -> {
                    try {
                        // Stored so that cancel can reach the running task's monitor.
                        this.monitor = monitor;
                        action.accept(monitor);
                    } catch (Throwable e) {
                        if (disposed) {
                            log.warn("Widget is disposed so ignoring error thrown " + e.toString());
                        } else {
                            throw e;
                        }
                    } finally {
                        // Runs whether the action succeeds, fails or is cancelled, so the next run
                        // is allowed.
                        busy.set(false);
                        this.monitor = null;
                    }
                }, null);
    }

    public void cancel() {
        // disposed is never set back to false, so errors from this and any later run are logged
        // rather than rethrown.
        disposed = true;
        if(monitor != null) {
            monitor.setCanceled(true);
        }
    }

    public boolean isBusy() {
        return busy.get();
    }

    public void run(String threadName, Consumer<IProgressMonitor> action) {
        if(!busy.compareAndSet(false, true)) {
            UiUtils.showStatusError2("Previous action is still in progress! Please try again later.");
            return;
        }
        UiUtils.createJob(threadName,
                (IProgressMonitor monitor) -> {
                    try {
                        this.monitor = monitor;
                        action.accept(monitor);
                    } catch (Exception e) {
                        if (disposed) {
                            log.warn("Widget is disposed so ignoring error thrown " + e.toString());
                        } else {
                            throw e;
                        }
                    } finally {
                        busy.set(false);
                        this.monitor = null;
                    }
                });
    }
}
