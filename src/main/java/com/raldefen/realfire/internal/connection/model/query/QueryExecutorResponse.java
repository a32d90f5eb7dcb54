/*
 * Carries one query's outcome: success flag and error message from BaseResponse, plus the
 * RecordGroup that QueryExecutor parsed.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.realfire.internal.common.BaseResponse;

public class QueryExecutorResponse extends BaseResponse {
	private RecordGroup recordGroup = null;

	public RecordGroup getRecordGroup() {
		return recordGroup;
	}

	public void setRecordGroup(RecordGroup recordGroup) {
		this.recordGroup = recordGroup;
	}
}
