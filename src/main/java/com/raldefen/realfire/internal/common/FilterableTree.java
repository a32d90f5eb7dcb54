/*
 * Workbench FilteredTree variant that uses a PatternBackgroundFilter, a configurable placeholder
 * and its own refresh job. The constructor gives the filter the tree widget once the base class
 * has built it. doCreateRefreshJob returns a FilterTreeJob that holds this tree and calls back
 * into the base methods re-declared below.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.progress.WorkbenchJob;

public class FilterableTree extends FilteredTree {

	PatternFilter filter;
	private Job refreshJob;
	boolean ready;
	FilterSettings textProvider;

	public FilterableTree(Composite parent, FilterSettings textProvider, int treeStyle, PatternBackgroundFilter filter,
			boolean useNewLayout) {
		super(parent, treeStyle, filter, useNewLayout);
		// textProvider is still null while the super constructor runs, so any setInitialText call
		// made during it gets the fallback text.
		this.textProvider = textProvider;
		this.filter = filter;
		// This must follow super(), because the viewer and its tree exist only after the base
		// constructor has created them.
		filter.setTree(getViewer().getTree());
	}

	@Override
	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
		return super.doCreateTreeViewer(parent, style);
	}

	@Override
	public void setInitialText(String text) {
		// The text argument is ignored: the placeholder comes from the provider when it gives a
		// non-blank one, and otherwise from the fixed default.
		super.setInitialText(Dtils.firstNotBlank(textProvider==null?null:textProvider.getPlaceholderText(), "type here to filter items"));
	}

	// Re-declared here so that FilterTreeJob, in this package, can reach them.
	@Override
	protected String getFilterString() {
		return super.getFilterString();
	}

	@Override
	protected String getInitialText() {
		return super.getInitialText();
	}

	@Override
	protected void updateToolbar(boolean visible) {
		super.updateToolbar(visible);
	}

	@Override
	protected void updateTreeSelection(boolean setFocus) {
		super.updateTreeSelection(setFocus);
	}

	/**
	 * Exposes the base class's protected tree container to classes in this package.
	 */
	Composite getTreeComposite() {
		return treeComposite;
	}

	@Override
	protected WorkbenchJob doCreateRefreshJob() {
		refreshJob = new FilterTreeJob(this, "Refresh Filter");
		// A system job, so filtering refreshes stay out of progress views.
		refreshJob.setSystem(true);
		return (WorkbenchJob) refreshJob;
	}

}
