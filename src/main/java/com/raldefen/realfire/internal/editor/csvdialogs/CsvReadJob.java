/*
 * Runs a CsvFileReader's row loop inside an Eclipse Job so that it can be cancelled from the
 * progress monitor. Each row is checked for cancellation, passed to the caller's handler, counted
 * for the progress text, and then throttled through the reader.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class CsvReadJob extends Job {
    final CsvFileReader reader;
    private final Function rowHandler;
    private final Runnable onComplete;

    CsvReadJob(CsvFileReader reader, String name, Function rowHandler, Runnable onComplete) {
        super(name);
        this.reader = reader;
        this.rowHandler = rowHandler;
        this.onComplete = onComplete;
    }

    protected IStatus run(IProgressMonitor monitor) {

        monitor.beginTask("Reading contents", 1);

        AtomicLong recordsRead = new AtomicLong();
        // Cancellation and a false return from the handler take the same path: both set
        // stopRequested and return false, ending the reader's loop.
        reader.processRowsThen(row -> {
            if (monitor.isCanceled()) {
                reader.stopRequested = true;
                return false;
            }

            if (!(boolean) rowHandler.apply(row)) {
                reader.stopRequested = true;
                return false;
            }

            // The progress text changes on every 10000th row. For example, after row 20000 it
            // reports 20000 records.
            if (recordsRead.incrementAndGet() % 10000 == 0) {
                monitor.subTask("So far read " + recordsRead.get() + " Records...");
            }

            reader.throttle(recordsRead);
            return true;

        }, onComplete);

        // OK_STATUS is returned whether the read finished, was cancelled or was stopped by the
        // handler.
        return Status.OK_STATUS;
    }
}
