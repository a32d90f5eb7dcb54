/*
 * Holds processed and total counts plus an atomic cancel flag that starts false.
 */
package com.raldefen.realfire.internal.view.datagrid;

import java.util.concurrent.atomic.AtomicBoolean;

class ProgressState {
	public int processedCount;
	public int totalCount;
	public AtomicBoolean cancelled = new AtomicBoolean(false);
}
