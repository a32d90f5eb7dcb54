/*
 * Gives every QueryExecutorCallback method an empty body, so a subclass can override just the
 * notifications it handles, for example only completion and failure, and still satisfy the
 * interface.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * Callback that ignores every notification; subclasses override the ones they need.
 */
public abstract class AbstractQueryExecutorCallback implements QueryExecutorCallback {

	@Override
	public void recordGroupCreated(RecordGroup recordGroup) {
	}

	@Override
	public void recordFetched(RecordGroup recordGroup, Record record) {
	}

	@Override
	public void queryExecutionCompleted(RecordGroup recordGroup, long sfdcStatementTime) {
	}

	@Override
	public void queryExecutionFailed(String message) {
	}
}
