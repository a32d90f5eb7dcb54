/*
 * Plain mutable holder with public fields and no methods. cancelled is an AtomicBoolean, so a
 * value set from one thread is seen by another.
 */
package com.raldefen.realfire.internal.view.datagrid;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Progress of a chained batch fetch: the batch being fetched (from 1), how many were requested
 * (Integer.MAX_VALUE for all), and the cancel flag the progress panel sets.
 */
class BatchProgress {
	public int currentBatch;
	public int totalBatches;
	public AtomicBoolean cancelled = new AtomicBoolean(false);
}
