/*
 * Background job that builds a record hierarchy away from the UI thread and hands the root to the
 * request's onResult callback on the UI thread. onResult is not set by the HierarchyRequest
 * constructor, so it must be assigned before the job is scheduled. An exception from the builder
 * leaves run without a callback or status.
 */
package com.raldefen.realfire.internal.view.recordhierarchy;

import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class HierarchyJob extends Job {

	private HierarchyRequest context = null;
	
	public HierarchyJob(HierarchyRequest context) {
		super("Building Hierarchy of " + context.sobject.getName() + " object and " + context.parentField +  " field for record id " + context.recordId);
		this.context = context;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		monitor.beginTask("Building Hierarchy...", 1);
		
		HierarchyBuilder builder = new HierarchyBuilder(context.sobject);
		HierarchyNode root = builder.buildHierarchy(context.parentField, context.recordId);
		
		UiUtils.runOnUiThread((Runnable)() -> {
			context.onResult.accept(root);
		});
		
		return Status.OK_STATUS;
	}


}
