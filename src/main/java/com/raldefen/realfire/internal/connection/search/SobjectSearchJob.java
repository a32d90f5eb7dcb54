/*
 * Background job that filters sObject summaries by a lowercase label substring and hands the
 * matches to a callback on the UI thread. It waits until at least 250 ms have passed since it was
 * created before it filters.
 */
package com.raldefen.realfire.internal.connection.search;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SobjectSearchJob extends Job
{
    private String filterText;
    /**
     * Set when the job is created, so the wait in run counts from creation, not from scheduling.
     */
    private long startTime = System.currentTimeMillis();
    private Consumer<List<SobjectSummary>> callback;
    private List<SobjectSummary> objects;

    public SobjectSearchJob(List<SobjectSummary> objects, String filterText, Consumer<List<SobjectSummary>> callback)
    {
        super("Searching for Objects...");
        this.objects = objects;
        // A null or blank filter becomes an empty string, and the filter is lowercased to match
        // the lowercase display label.
        this.filterText = Dtils.firstNotBlank(filterText, "").toLowerCase();
        this.callback = callback;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        while (startTime + 250 > System.currentTimeMillis()) Dtils.sleepMs(200);

        long startTime2 = System.currentTimeMillis();
        List<SobjectSummary> out = objects.stream().filter(obj -> matchesFilter(obj)).collect(Collectors.toList());

        // The callback updates widgets, so it is delivered on the UI thread.
        UiUtils.acceptOnUiThread(callback, out);

        if (this.startTime > startTime2) run(monitor);

        return Status.OK_STATUS;
    }

    private boolean matchesFilter(SobjectSummary obj)
    {
        // A blank filter matches every object.
        if (Dtils.isNotBlank(filterText)) {
            return obj.getLowerDisplayLabel().contains(this.filterText);
        }
        return true;
    }

}
