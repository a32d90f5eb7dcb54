package com.raldefen.realfire.ui.model;

import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base class for objects whose details are fetched on demand. A single flag tracks whether a load
 * is in progress.
 */
public abstract class RemoteDetailsObject  {
	/**
	 * Transient, so the flag is not serialized with the object.
	 */
	private transient AtomicBoolean loading = new AtomicBoolean(); 
	
	/**
	 * This can be used to set some flag/etc so can determine the details fetch is pending
	 */
	public void startDetailsRetrieval() {
		// A retrieval that is already marked pending is left as it is.
		if (loading.get()) {
			return;
		}
		loading.set(true);
	}

	/**
	 * This can be used to cleanup the already loaded data
	 */
	public void clearDetails(IProgressMonitor monitor) {
		// sub classes can implement this
	}
	
	/**
	 * This triggers the actual load to fetch the details
	 */
	public void fetchDetails(IProgressMonitor monitor) {
		fetchDetails(null, null, monitor);
	}

	/**
	 * If a load is already in progress, the callback runs at once and nothing is loaded. The
	 * callback runs only after a successful load. Errors go to the error handler when one is
	 * given, otherwise to the shared UI error handler.
	 */
	public void fetchDetails(Runnable callback, Consumer<Exception> errorHandler, IProgressMonitor monitor) {
		if (loading.get()) {
			if (callback != null) {
				callback.run();
			}
			return;
		}
		
		loading.set(true); 

		try {
			loadDetails(monitor);
			if (callback != null) {
				callback.run();
			}
		} catch (Exception e) {
			if (errorHandler != null) {
				errorHandler.accept(e);
			} else {
				UiUtils.handleError(e);				
			}
		} finally {
			// Cleared on success and on failure, so a later call can load again.
			loading.set(false);
		}
	}

	public String getLoadingStatus() {
		return "Loading Details...";
	}

	protected void loadDetails(IProgressMonitor monitor) {
		// sub classes need to implement
	}

	/**
	 * This should be used to mark the end of details retrieval
	 */
	public void endDetailsRetrieval() {
		loading.set(false);
	}
	
	public boolean isDetailsBeingRetrieved() {
		return loading.get();
	}
	

	/**
	 * Each subclass decides whether its details can be shown.
	 */
	public abstract boolean isDetailsAvailable();
	
	/**
	 * Returns this object by default. Subclasses may return a different loader.
	 */
	public Object getLoader() {
		return this;
	}

	public Object[] getLoaderArray() {
		return new Object[] { getLoader() };
	}


}
