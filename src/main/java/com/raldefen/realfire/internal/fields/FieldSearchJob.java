/*
 * Eclipse Job that filters a list of field names against a wildcard pattern once the pattern has
 * been stable for 250 ms, then hands the matches to a callback through UiUtils.acceptOnUiThread.
 * setFilter may be called while the job waits or runs; it updates the pattern and timestamp, so
 * the wait is extended or another pass follows.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class FieldSearchJob extends Job {

	private long lastRequestTime;
	private List<String> fieldNames;
	private String filter;
	private Consumer<List<String>> resultCallback;

	public FieldSearchJob(List<String> fieldNames, String filter, Consumer<List<String>> resultCallback) {
		super("Searching for Fields...");
		lastRequestTime = System.currentTimeMillis();

		this.fieldNames = fieldNames;
		this.filter = filter;
		
		this.resultCallback = resultCallback;
	}

	public FieldSearchJob setFilter(String filter) {
		this.filter = filter;
		lastRequestTime = System.currentTimeMillis();
		return this;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Wait until the filter has not changed for 250 ms
		while (lastRequestTime + 250 > System.currentTimeMillis())
			Dtils.sleepMs(250);

		// Marks the start of this pass, so a setFilter call made during the pass is detected
		// below.
		long runTime = System.currentTimeMillis();
		List<String> filtered = new ArrayList<>();
		// A blank filter returns a copy of every name; otherwise names and pattern are compared in
		// lower case.
		if (Dtils.isBlank(filter)) {
			filtered = new ArrayList<>(fieldNames);
		} else {
			filtered.addAll(fieldNames.stream().filter(s1 -> WildCardCompare.matches(s1.toLowerCase(), filter.toLowerCase())).collect(Collectors.toList()));
		}
		UiUtils.acceptOnUiThread(resultCallback, filtered);
		
		// Filter changed while searching, search again
		if (lastRequestTime > runTime)
			run(monitor);
		
		return Status.OK_STATUS;
	}
}
