package com.raldefen.realfire.internal.connection.model.query;

/**
 * A page layout (Layout) row of a query; id and name are read through SfdcRecord.
 */
public class PageLayoutRecord extends SfdcRecord {
}
