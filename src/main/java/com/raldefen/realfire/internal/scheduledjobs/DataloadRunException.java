/*
 * Business exception that carries a DataloadRun in place of a message: it passes null as the
 * message and hands the run back through getRun.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.dataloader.common.model.DataloadRun;

public class DataloadRunException extends BusinessException {
	private DataloadRun run;
	
	public DataloadRunException(DataloadRun run) {
		super(null);
		this.run = run;
	}

	public DataloadRun getRun() {
		return run;
	}
}
