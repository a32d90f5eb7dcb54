/*
 * A FilteredTree that plugs in ExplorerFilterRefreshJob and exposes FilteredTree's protected
 * members to it within the package. On each text change it records whether the new text extends
 * the previous text, then restarts the refresh job after its delay. setInitialText ignores its
 * argument and always shows a fixed prompt.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.progress.WorkbenchJob;

public class ExplorerFilteredTree extends FilteredTree {

    PatternFilter patternFilter;
    private String lastFilterText;
    /**
     * For example, going from "acc" to "acco" is narrowed. Going from "acco" to "ac" is not, so
     * the job collapses the top-level items before refreshing.
     */
    boolean filterNarrowed;
    private Job refreshJob;

    public ExplorerFilteredTree(Composite parent, int treeStyle, PatternFilter filter, boolean useNewLook) {
        super(parent, treeStyle, filter, useNewLook);
        this.patternFilter = filter;
        setQuickSelectionMode(true);
    }

    private boolean quickSelectionMode = true;

    @Override
    protected void textChanged() {
        // the filter is narrowed when the new text extends the previous one, so expanded items need not be collapsed
        filterNarrowed = (lastFilterText == null || lastFilterText.equals(WorkbenchMessages.FilteredTree_FilterMessage) || getFilterString()
                .startsWith(lastFilterText));
        lastFilterText = getFilterString();

        // Cancelling before rescheduling means a burst of keystrokes leads to a single refresh
        // after the last one.
        refreshJob.cancel();
        refreshJob.schedule(getRefreshJobDelay());
    }

    @Override
    public void setInitialText(String text) {
        super.setInitialText("type here to filter objects (at least 3 chars)");
    }

    @Override
    protected WorkbenchJob doCreateRefreshJob() {
        // textChanged uses this field, so it must be created here before any text change arrives.
        refreshJob = new ExplorerFilterRefreshJob(this, "Refresh Filter");
        refreshJob.setSystem(true);
        return (WorkbenchJob) refreshJob;
    }

    public void setQuickSelectionMode(boolean enabled) {
        quickSelectionMode = enabled;
    }

    // FilteredTree's protected members, re-declared here so ExplorerFilterRefreshJob (same
    // package) can reach them.
    @Override
    protected String getFilterString() {
        return super.getFilterString();
    }

    @Override
    protected void updateToolbar(boolean visible) {
        super.updateToolbar(visible);
    }

    @Override
    protected void updateTreeSelection(boolean setFocus) {
        super.updateTreeSelection(setFocus);
    }

    @Override
    protected String getInitialText() {
        return super.getInitialText();
    }

    Composite getTreeComposite() {
        // treeComposite is FilteredTree's protected field, made reachable here for the job's
        // redraw toggling.
        return treeComposite;
    }

    public void reapplyFilter() {
        // A blank filter does nothing. Otherwise the filter reruns on the same text, which counts
        // as narrowed, so current expansions are kept.
        if (Dtils.isBlank(getFilterString())) { return; }
        textChanged();
    }
}
