package com.raldefen.realfire.internal.connection.model.query;

/**
 * A ValidationRule row of a query; id and name are read through SfdcRecord.
 */
public class ValidationRuleRecord extends SfdcRecord {
}
