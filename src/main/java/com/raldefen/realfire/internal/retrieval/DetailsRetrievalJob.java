package com.raldefen.realfire.internal.retrieval;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.model.ObjectComponent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Job that retrieves details one component at a time. It reports each step to the listener through
 * UI actions.
 */
public class DetailsRetrievalJob extends Job {
	List<ObjectComponent> components = null;
	RetrievalListener listener;
	int doneCount;
	private boolean forceRefresh;

	/**
	 * Retrieves the details of the given components in a separate job.
	 * 
	 * @param components
	 *        list of components to retrieve
	 * @param forceRefresh
	 *        If force refresh is true all the components will be retrieved from server; otherwise, just the
	 *        components without details will be retrieved
	 * @param listener
	 *        that will be called before and after retrieving the details for each component
	 */
	public DetailsRetrievalJob(List<ObjectComponent> components, boolean forceRefresh, RetrievalListener listener) {
		super("Retrieving details of " + components.size() + " Objects...");
		this.components = components;
		this.forceRefresh = forceRefresh;
		// A null listener becomes a no-op listener, so callbacks need no null checks.
		if (listener == null) {
			listener = new RetrievalListener();
		}
		this.listener = listener;
		this.setPriority(Job.LONG);
		this.setProperty(IProgressConstants.ICON_PROPERTY, UIResources.getImageDescriptor("object_custom.png"));
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		try {
			monitor.beginTask("Retrieving details of " + components.size() + " Objects...", components.size());
			List errors = new ArrayList();
			// doneCount is 1-based and is the position of the current component, e.g. "3 of 10".
			doneCount = 1;
			for (ObjectComponent componentToRetrieve : components) {
				if (monitor.isCanceled()) {
					// Cancel is checked before each component. Components already retrieved keep
					// their details, and completed() still fires.
					return Status.CANCEL_STATUS;
				}

				// Pause briefly and let other threads run.
				Dtils.sleepMs(250);
				Thread.yield();

				// Components that already have details are skipped unless forceRefresh is set.
				// They still advance progress, so the monitor reaches components.size().
				if (componentToRetrieve.isDetailsAvailable() && (!forceRefresh)) {
					doneCount++;
					monitor.worked(1);
					continue;
				}

				monitor.subTask("Retrieving details of " + componentToRetrieve.getLabel() + " ("
						+ doneCount + " of " + components.size() + ")");

				// The lambda reads the doneCount field when it runs, not when it is created.
				UiUtils.runActionSafely(UiUtils.createAction("",
						(Runnable) () -> listener.startingToRetrieveDetails(componentToRetrieve, components.size(), doneCount)));

				componentToRetrieve.startDetailsRetrieval();
				// A failure is collected and the loop moves on to the next component.
				try {
					componentToRetrieve.getConnection().refreshComponent(componentToRetrieve, forceRefresh);
				} catch (Exception e1) {
					errors.add(e1);
				} finally {
					componentToRetrieve.endDetailsRetrieval();
					// detailsRetrieved is sent only if details exist after the attempt, so a
					// failed component gives no event.
					if (componentToRetrieve.isDetailsAvailable()) {
						UiUtils.runActionSafely(new DetailsRetrievedAction(this, componentToRetrieve));
					}
				}
				doneCount++;
				monitor.worked(1);
			}

			monitor.done();

			// Any failure gives a WARNING status with one child per exception. success() is sent
			// only when every attempt succeeded, and the job returns OK either way.
			if (errors.size() > 0) {
				UiUtils.showStatus(new ErrorStatus(this, IStatus.WARNING,
						"com.raldefen.realfire.Application", "Details of the some of the Components couldn't be retrieved.", errors));
			} else {
				UiUtils.runActionSafely(new SuccessAction(this));
			}

			return new Status(IStatus.OK, "com.raldefen.realfire.Application", "Object's details are retrieved.");
		} finally {
			// completed() fires on every exit, including cancel and exceptions.
			UiUtils.runActionSafely(new CompletedAction(this));
		}
	}
}
