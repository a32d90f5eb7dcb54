package com.raldefen.realfire.internal.connection.model.query;

/**
 * Receives the progress of a raw SOAP query (QueryExecutor). Every call runs on the UI thread.
 */
public interface QueryExecutorCallback {

	/** A record group (the top-level result or a batch of it) has been started. */
	void recordGroupCreated(RecordGroup recordGroup);

	/** A record has been read into the group. */
	void recordFetched(RecordGroup recordGroup, Record record);

	/** The query has finished; sfdcStatementTime is the time taken in milliseconds. */
	void queryExecutionCompleted(RecordGroup recordGroup, long sfdcStatementTime);

	/** The query failed with the given message. */
	void queryExecutionFailed(String message);
}
