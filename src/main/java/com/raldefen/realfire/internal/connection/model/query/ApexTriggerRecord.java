package com.raldefen.realfire.internal.connection.model.query;

/**
 * A ApexTrigger row of a query; id and name are read through SfdcRecord.
 */
public class ApexTriggerRecord extends SfdcRecord {
}
